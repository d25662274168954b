package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.maven.EffectActivities.EffectHotkeyActivity;

/**
 * The effect button: the effect screen; its result refreshes the EQ label.
 */
class EffectClickListener implements View.OnClickListener
{
    private MainActivity activity;

    EffectClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.startActivityForResult(new Intent(activity, EffectHotkeyActivity.class),
                activity.requestCodeEffect);
    }
}
