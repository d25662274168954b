package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.maven.EffectActivities.EffectHotkeyActivity;

/**
 * The current effect's name: opens the effect screen; its result refreshes the EQ label.
 */
class CurrentEffectClickListener implements View.OnClickListener
{
    private MainActivity activity;

    CurrentEffectClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.startActivityForResult(new Intent(activity, EffectHotkeyActivity.class),
                activity.requestCodeEqualizer);
    }
}
