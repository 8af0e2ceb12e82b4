/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.raltalin.music;

public abstract class AbstractPlaceholder {}
