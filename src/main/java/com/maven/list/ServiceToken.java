/*
 * A one-field holder: the constructor is package-private, so only classes in com.maven.list can
 * make a token.
 */
package com.maven.list;

import android.content.ContextWrapper;

/**
 * What MediaUtils.bindToService hands back: the context that bound the playback service,
 * given again to MediaUtils.unbindFromService.
 */
public class ServiceToken {
    ContextWrapper wrappedContext;

    ServiceToken(ContextWrapper context) {
        wrappedContext = context;
    }
}
