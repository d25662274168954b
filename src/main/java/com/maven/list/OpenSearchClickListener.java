/*
 * Switches the activity into search mode, focuses its etSearch box and asks the input method to
 * show the keyboard for that box.
 */
package com.maven.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.maven.player3.R;

/** The search button of a list tab: shows the search box and the keyboard. */
public class OpenSearchClickListener implements View.OnClickListener {
    private final ActivityCallbacks activity;

    public OpenSearchClickListener(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.setSearchMode(true);
        View box = ((Activity) activity).findViewById(R.id.etSearch);
        // The box must hold focus before showSoftInput, which shows the keyboard only for a
        // focused view. SHOW_IMPLICIT lets the system hide the keyboard again on its own.
        box.requestFocus();
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(box, InputMethodManager.SHOW_IMPLICIT);
    }
}
