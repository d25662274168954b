/*
 * Immutable position and duration pair that TimeHandler reads from a Message's obj field.
 */
package com.maven.player3;

/**
 * The playback position and duration in ms handed to the time handler; -1 when unknown.
 */
class ProgressInfo
{
    final long position;
    final long duration;

    ProgressInfo(long position, long duration)
    {
        this.position = position;
        this.duration = duration;
    }
}
