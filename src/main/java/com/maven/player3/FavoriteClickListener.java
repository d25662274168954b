/*
 * Toggles whether the playing song's id is in activity.favoriteList. It saves the whole list as
 * one serialized string under the "favorite" preference, then updates the bookmark icon to match.
 * Without a bound service, a tap does nothing.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.view.View;

import com.maven.list.MediaUtils;

import java.io.IOException;

/**
 * The bookmark button: adds the playing song to the saved "favorite" list, or removes it.
 */
class FavoriteClickListener implements View.OnClickListener
{
    private MainActivity activity;

    FavoriteClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    public void onClick(View v)
    {
        if(activity.playbackService == null)
        {
            return;
        }
        try
        {
            Long songId = Long.valueOf(activity.playbackService.getSongId());
            // remove(Object) reports whether the id was in the list, so one call both tests and
            // removes it. A song found there ends up removed; one not found is appended.
            boolean added = !activity.favoriteList.remove(songId);
            if(added)
            {
                activity.favoriteList.add(songId);
            }
            // commit writes the preference before returning. A serialization failure skips both
            // the save and the icon update, although the in-memory list has already changed.
            activity.prefs.edit().putString("favorite",
                    MediaUtils.serialize(activity.favoriteList)).commit();
            activity.setBookmarkIcon(added);
        } catch(RemoteException ex)
        {
        } catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
