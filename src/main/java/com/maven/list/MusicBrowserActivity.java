/*
 * Launches the last-used library tab, then the splash activity on top of it, and finishes itself
 * so that back never returns here.
 */
package com.maven.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.maven.InfoClass.LogoActivity;

/** The launcher: opens the library tab used last (the artist tab at first) with the splash over it. */
public class MusicBrowserActivity extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        startActivity(new Intent(this, MediaUtils.getLastTab(this)));
        startActivity(new Intent(this, LogoActivity.class));
        finish();
    }
}
