/*
 * A new thread is created for each song. run loads the art in the background, then posts the
 * drawing to the main thread, because the bitmap, the canvas and the views belong to the
 * activity's UI. The art is drawn through the activity's albumArtCanvas into the shared
 * MainActivity.albumArtBitmap, which both image views then display. activity.albumArtLoader marks
 * the current loader, so only the latest thread's result is drawn.
 */
package com.maven.player3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.maven.list.MediaUtils;

/**
 * Loads a song's album art off the main thread, then draws it (or the default art when the
 * song has none) into the shared album art bitmap and shows it in the art and reflection views.
 */
class AlbumArtAsyncThread extends Thread
{
    private MainActivity activity;
    private long songId, albumId;

    AlbumArtAsyncThread(MainActivity activity, long songId, long albumId)
    {
        this.activity = activity;
        this.songId = songId;
        this.albumId = albumId;
    }

    @Override
    public void run()
    {
        // A null result means the song has no art, and it selects the default drawing below.
        final Bitmap art = MediaUtils.getArtwork(activity, songId, albumId, false, false);
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                if(activity.albumArtLoader != AlbumArtAsyncThread.this)
                {
                    // a later song's art is on its way
                    return;
                }
                // Clearing to transparent first stops the previous song's pixels from showing
                // through transparent parts of the new image.
                MainActivity.albumArtBitmap.eraseColor(0);
                if(art != null)
                {
                    // A null source rectangle draws the whole image scaled to fill the buffer, so
                    // art that is not square is stretched to the buffer's shape.
                    activity.albumArtCanvas.drawBitmap(art, null, new Rect(0, 0,
                            MainActivity.albumArtBitmap.getWidth(),
                            MainActivity.albumArtBitmap.getHeight()), null);
                } else
                {
                    // The skin's default art is tried first, then the app's built-in unknown-art
                    // drawable.
                    Drawable d = activity.albumArtDefaultDrawable != null
                            ? activity.albumArtDefaultDrawable
                            : activity.getResources().getDrawable(R.drawable.albumart_mp_unknown);
                    d.setBounds(0, 0, MainActivity.albumArtBitmap.getWidth(),
                            MainActivity.albumArtBitmap.getHeight());
                    d.draw(activity.albumArtCanvas);
                }
                // The same bitmap object is set again after its pixels change. invalidate forces
                // the redraw that the view might otherwise skip.
                activity.albumArtView.setImageBitmap(MainActivity.albumArtBitmap);
                activity.albumArtView.invalidate();
                // The reflection shows the art only while reversing is on. It is visible only when
                // the art, not the lyrics, is on screen.
                activity.reverseAlbumArtView.setImageBitmap(
                        activity.reversingEnabled ? MainActivity.albumArtBitmap : null);
                activity.reverseAlbumArtView.setVisibility(activity.reversingEnabled
                        && activity.isAlbumArtVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
