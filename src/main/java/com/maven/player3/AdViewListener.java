/*
 * Keeps the default image's visibility the opposite of ad delivery: a received ad hides the image,
 * and a failed request shows it again.
 */
package com.maven.player3;

import android.view.View;
import android.widget.ImageView;

import com.google.ads.AdListener;
import com.google.ads.AdView;

/**
 * The free version's banner listener: the default ad image shows while no ad is received.
 */
class AdViewListener implements AdListener
{
    private ImageView defaultAdView;

    AdViewListener(MainActivity activity, ImageView defaultAdView)
    {
        this.defaultAdView = defaultAdView;
    }

    public void onReceiveAd(AdView ad)
    {
        defaultAdView.setVisibility(View.GONE);
    }

    public void onFailedToReceiveAd(AdView ad)
    {
        defaultAdView.setVisibility(View.VISIBLE);
    }
}
