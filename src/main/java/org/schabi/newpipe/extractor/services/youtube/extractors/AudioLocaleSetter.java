/*
 * Consumer that passes each accepted value, cast to Locale, to setAudioLocale on the ItagItem
 * given at construction, so every call affects that same item.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.function.Consumer$_CC;

import java.util.Locale;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public final class AudioLocaleSetter implements Consumer {
    public final ItagItem itagItem;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A non-Locale argument throws ClassCastException here; a null passes the cast and reaches
        // setAudioLocale as null.
        this.itagItem.setAudioLocale((Locale) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        // The library default runs this consumer first and then the given one, and rejects a null
        // consumer.
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    public AudioLocaleSetter(ItagItem itagItem) {
        this.itagItem = itagItem;
    }
}
