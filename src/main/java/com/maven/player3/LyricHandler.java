/*
 * Inherits Handler's message handling unchanged and is bound to the looper of the thread that
 * constructs it.
 */
package com.maven.player3;

import android.os.Handler;

/**
 * The player's lyric handler. Nothing sends it messages: the lyric module gives no line times.
 */
class LyricHandler extends Handler
{
    LyricHandler(MainActivity activity)
    {
    }
}
