/*
 * Works for tabs that are both Activities and ActivityCallbacks. A click clears the search text,
 * hides the soft keyboard, and then puts the tab back in title mode.
 */
package com.maven.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.maven.player3.R;

/** The cancel button of a list tab's search: empties the box (all rows again) and hides it. */
public class CancelSearchClickListener implements View.OnClickListener {
    private final ActivityCallbacks activity;

    public CancelSearchClickListener(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // The cast means the callbacks object must also be an Activity, or a ClassCastException is
        // thrown.
        EditText box = (EditText) ((Activity) activity).findViewById(R.id.etSearch);
        box.setText("");
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(box.getWindowToken(), 0);
        // Runs after the keyboard is hidden, so the title replaces the box last.
        activity.setSearchMode(false);
    }
}
