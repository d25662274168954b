/*
 * Click listener that opens VolumeEffectActivity with an explicit intent carrying no extras on
 * every tap.
 */
package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.maven.EffectActivities.VolumeEffectActivity;

/**
 * The volume button: the volume and balance screen.
 */
class VolumeClickListener implements View.OnClickListener
{
    private MainActivity activity;

    VolumeClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.startActivity(new Intent(activity, VolumeEffectActivity.class));
    }
}
