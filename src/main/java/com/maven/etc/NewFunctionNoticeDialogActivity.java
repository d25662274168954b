/*
 * Two static flags let other screens see whether the notice is open now and whether it has already
 * opened in this process. onCreate sets both and restores the check box from its own preferences
 * file. OK stores the box and closes the screen, and onDestroy clears isShowing however the screen
 * closes.
 */
package com.maven.etc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.maven.player3.R;

/**
 * The notice of the new functions, opened by the player and the list screens. Its "never show
 * again" box is saved where the list screens and the player read it.
 */
public class NewFunctionNoticeDialogActivity extends Activity
{
    /** True while the notice is on screen, so no screen opens a second one. */
    public static boolean isShowing = false;
    /** True once the notice has been shown in this run, so the player opens it only once. */
    public static boolean isNoticeShown = false;

    /**
     * Other screens read the never-show flag using this file name and key, so both constants have
     * to match what they read.
     */
    public static final String PREFS_NAME = "SPF_NewFunctionNoticeDialogActivity";
    public static final String KEY_NEVER_SHOW = "SPF_NewFunctionNoticeDialogActivity_keyNeverShow01";

    private CheckBox neverShowBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isShowing = true;
        isNoticeShown = true;
        setContentView(R.layout.new_function_notice);
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        neverShowBox = (CheckBox)findViewById(R.id.cbNeverShow);
        // The box opens in its last saved state.
        neverShowBox.setChecked(prefs.getBoolean(KEY_NEVER_SHOW, false));
        findViewById(R.id.btnNoticeOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Only OK saves the box; leaving any other way keeps the previous value.
                prefs.edit().putBoolean(KEY_NEVER_SHOW, neverShowBox.isChecked()).commit();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Cleared on every exit, including back, so another screen may open the notice again;
        // isNoticeShown stays true for the rest of the process.
        isShowing = false;
        super.onDestroy();
    }
}
