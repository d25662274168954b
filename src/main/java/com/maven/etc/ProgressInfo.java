/*
 * An immutable pair built by the refresh and read by LockHandler on the worker thread; because the
 * fields are final, the worker sees them fully set.
 */
package com.maven.etc;

/**
 * The play position and the song length in milliseconds, handed from refreshPlaybackInfo to the
 * worker; -1 for both when the length is unknown.
 */
class ProgressInfo {
    final long position;
    final long duration;

    ProgressInfo(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }
}
