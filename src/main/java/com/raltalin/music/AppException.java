/*
 * Checked exception that carries only a message, constructible only within this package.
 */
package com.raltalin.music;

public class AppException extends Exception {
    AppException(String message) {
        super(message);
    }
}
