/*
 * A click finishes the lock screen activity it was built with; the clicked view is not used.
 */
package com.maven.etc;

import android.view.View;

/**
 * Closes the lock screen; onDestroy gives the keyguard back.
 */
class UnlockClickListener implements View.OnClickListener {
    private final LockScreenActivity activity;

    UnlockClickListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
