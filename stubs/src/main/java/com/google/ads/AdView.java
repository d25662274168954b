/*
 * Stand-in for the old Google AdMob SDK (com.google.ads): a plain replacement that lets the
 * app's ad code run. Nothing is fetched or shown: every request reports that no ad came.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** The banner view. It stays empty. */
public class AdView extends View
{
    private AdListener listener;

    public AdView(Activity activity, AdSize size, String publisherId)
    {
        super(activity);
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        if(listener != null)
        {
            // This fails at once, while the SDK reports only after a network fetch.
            listener.onFailedToReceiveAd(this);
        }
    }

    /** Stops loading ads (called when the screen pauses). */
    public void b()
    {
    }
}
