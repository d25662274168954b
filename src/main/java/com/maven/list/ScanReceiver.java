/*
 * Maps broadcasts onto the activity. Scanner start turns the title-bar spinner on, and scanner
 * finish turns it off and reruns the current search. Any other action shows the database error
 * notice.
 */
package com.maven.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The media scanner's broadcasts (also those after a rescan from the menu) and an unmounted card: progress while it scans, the rows again when it is done, the library notice when the card is gone. */
public class ScanReceiver extends BroadcastReceiver {
    private final ActivityCallbacks activity;

    public ScanReceiver(ActivityCallbacks activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            ((Activity) activity).setProgressBarIndeterminateVisibility(true);
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            ((Activity) activity).setProgressBarIndeterminateVisibility(false);
            // Uses the stored word, so the rows come back filtered as they were before the scan.
            activity.search(MediaUtils.getSearchWord());
        } else {
            // Every action except the two scanner ones lands here, so registering this receiver
            // for any further action would also show this notice.
            MediaUtils.displayDatabaseError((Activity) activity);
        }
    }
}
