/*
 * Links the activity to the playback service. On connect it stores the service proxy, registers
 * the activity's callback, and may start the song list the screen was given and open a VIEW file
 * once. It then copies shuffle and repeat into the activity, redraws their buttons, shows the EQ
 * state and refreshes the screen. On disconnect it nulls the proxy, which every click listener
 * checks before a remote call.
 */
package com.maven.player3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.maven.list.MediaUtils;

/**
 * The connection to the playback service. On connect it hands over the song list the screen
 * was opened with (or the file of a VIEW intent), then shows the service's state.
 */
class PlaybackServiceConnection implements ServiceConnection
{
    private MainActivity activity;

    PlaybackServiceConnection(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.playbackService = IPlaybackService.Stub.asInterface(binder);
        IPlaybackService service = activity.playbackService;
        try
        {
            service.registerCallback(activity.serviceCallback);
            // setSongList comes before setSongIndex, so currentIndex refers to the new list when
            // play starts.
            if(activity.songList != null)
            {
                service.setSongList(activity.songList);
                service.setSongIndex(activity.currentIndex);
                service.play();
            }
            // viewIntentHandled keeps a later reconnect from opening the same VIEW file a second
            // time.
            if(activity.viewDataPath != null && !activity.viewIntentHandled)
            {
                MediaUtils.openFile(activity, activity.viewDataPath);
                activity.viewIntentHandled = true;
            }
            // Local copies come from the service, so the shuffle and repeat listeners toggle from
            // its real state.
            activity.shuffleEnabled = service.getIsShuffle();
            activity.repeatMode = service.getPlayMode();
            ShuffleClickListener.showIcon(activity);
            PlayModeClickListener.showIcon(activity);
            // An index below eqPresetNames.length takes updateEqPreset; any index at or past it
            // takes showUserEq. For example, with 5 names, index 5 goes to showUserEq.
            if(service.getEQIndex() < activity.eqPresetNames.length)
            {
                activity.updateEqPreset();
            } else
            {
                activity.showUserEq();
            }
        } catch(RemoteException ex)
        {
        }
        // Runs even after a RemoteException above, so the screen is always refreshed once per
        // connect.
        activity.updateNowPlaying();
        activity.updatePlayButton();
        activity.showSongExtras();
    }

    public void onServiceDisconnected(ComponentName name)
    {
        // From here on every listener's null check skips its remote calls until the service
        // connects again.
        activity.playbackService = null;
    }
}
