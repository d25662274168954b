/*
 * Consumes every touch but acts only on ACTION_UP, so one tap toggles exactly once. It flips
 * activity.isAlbumArtVisible and derives from it the visibility of the art, the reflection and the
 * lyric area. It then tells the service whether lyrics mode is on and calls updateNowPlaying,
 * which loads the lyrics once their area is visible.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;

import com.maven.etc.AppConfig;

/**
 * A tap on the album art swaps it for the lyrics; lyrics are a paid feature.
 */
class AlbumArtTouchListener implements View.OnTouchListener
{
    private MainActivity activity;

    AlbumArtTouchListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true on ACTION_DOWN keeps the gesture, which is what lets the later ACTION_UP
        // arrive here.
        if(event.getAction() != MotionEvent.ACTION_UP)
        {
            return true;
        }
        if(!AppConfig.isFullVersion)
        {
            activity.paidOnlyToast.show();
            return true;
        }
        activity.isAlbumArtVisible = !activity.isAlbumArtVisible;
        int artVisibility = activity.isAlbumArtVisible ? View.VISIBLE : View.INVISIBLE;
        activity.albumArtView.setVisibility(artVisibility);
        // The reflection stays hidden whenever reversing is off, whichever side is showing.
        activity.reverseAlbumArtView.setVisibility(
                activity.reversingEnabled ? artVisibility : View.INVISIBLE);
        activity.lyricScrollLayout.setVisibility(
                activity.isAlbumArtVisible ? View.GONE : View.VISIBLE);
        if(activity.playbackService != null)
        {
            // A failed service call is ignored; the screen has already switched, and the refresh
            // below still runs.
            try
            {
                activity.playbackService.setLyricsMode(!activity.isAlbumArtVisible);
            } catch(RemoteException ex)
            {
            }
        }
        activity.updateNowPlaying();
        return true;
    }
}
