/*
 * On connect, stores the service proxy on the activity, registers the activity's callback so
 * service events lead to refreshes, then refreshes once, which starts the progress loop. On
 * disconnect it only clears the reference, and the button, seek and progress code check for that
 * null before calling the service.
 */
package com.maven.etc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.maven.player3.IPlaybackService;

/**
 * Takes the playback service for the lock screen, registers its callback and starts the
 * refresh.
 */
class PlaybackServiceConnection implements ServiceConnection {
    private final LockScreenActivity activity;

    PlaybackServiceConnection(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.playbackService = IPlaybackService.Stub.asInterface(service);
        try {
            activity.playbackService.registerCallback(activity.serviceCallback);
        } catch (RemoteException e) {
        }
        // Called even when registration failed, so the screen still shows the current state.
        activity.refreshPlaybackInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.playbackService = null;
    }
}
