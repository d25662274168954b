/*
 * The list's labels and minutes come from two resource arrays matched by position. The timer lives
 * in static fields on the main looper, so it outlasts this activity, which closes right after a
 * pick. start cancels any pending task first, so at most one timer is ever pending. When it fires,
 * it clears itself and sends SLEEP_ACTION to PlaybackService through startService.
 */
package com.maven.etc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.maven.player3.PlaybackService;
import com.maven.player3.R;

/**
 * The sleep timer: the user picks the minutes; when they have run out the playback service
 * gets the sleeptimer action and stops. Picking "Off" cancels a running timer.
 */
public class SleepTimerActivity extends Activity
{
    /**
     * Static and on the main looper, so the task still runs after the activity that posted it has
     * finished.
     */
    private static final Handler timerHandler = new Handler(Looper.getMainLooper());
    private static Runnable sleepTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_timer);
        final int[] minutes = getResources().getIntArray(R.array.sleep_timer_minutes);
        ListView list = (ListView)findViewById(R.id.lvSleepTimer);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.sleep_timer_labels)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Passes the application context because the task holds it for minutes after this
                // activity is gone.
                start(getApplicationContext(), minutes[position]);
                finish();
            }
        });
    }

    /** Replaces any running timer; 0 minutes only cancels it. */
    static void start(final Context context, int minutes)
    {
        if(sleepTask != null)
        {
            timerHandler.removeCallbacks(sleepTask);
            sleepTask = null;
        }
        // Negative minutes also only cancel.
        if(minutes <= 0)
        {
            return;
        }
        sleepTask = new Runnable() {
            public void run()
            {
                // Cleared before the intent is sent, so a later start does not try to remove a
                // task that has already run.
                sleepTask = null;
                context.startService(new Intent(PlaybackService.SLEEP_ACTION)
                        .setClass(context, PlaybackService.class));
            }
        };
        // The long multiply keeps large values from overflowing int; 30 minutes gives 1,800,000
        // ms.
        timerHandler.postDelayed(sleepTask, minutes * 60000L);
    }
}
