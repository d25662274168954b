/*
 * One class serves two views, and the caller picks the request code. MainActivity.onActivityResult
 * treats both codes alike and refreshes the EQ label from the service on return.
 */
package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.maven.EffectActivities.EffectHotkeyActivity;

/**
 * The effect button and the current effect's name: the effect screen, opened with the caller's
 * request code; its result refreshes the EQ label.
 */
class EffectClickListener implements View.OnClickListener
{
    private MainActivity activity;
    private int requestCode;

    EffectClickListener(MainActivity activity, int requestCode)
    {
        this.activity = activity;
        // The code comes back unchanged as requestCode in MainActivity.onActivityResult.
        this.requestCode = requestCode;
    }

    public void onClick(View v)
    {
        activity.startActivityForResult(new Intent(activity, EffectHotkeyActivity.class),
                requestCode);
    }
}
