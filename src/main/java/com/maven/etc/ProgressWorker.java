/*
 * Because start is called in the constructor, the thread is already running when new returns.
 */
package com.maven.etc;

import android.os.HandlerThread;

/**
 * The lock screen's worker thread. It starts itself, so its Looper is ready for the handler
 * built on it right after construction.
 */
class ProgressWorker extends HandlerThread {

    ProgressWorker(String name) {
        super(name);
        start();
    }
}
