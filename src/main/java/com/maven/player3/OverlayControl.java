/*
 * Shows a floating, draggable bar of player buttons over other apps while the service runs.
 * onCreate builds the bar in code and adds it to the window manager as a non-focusable overlay. It
 * also listens for play-state and metadata broadcasts to switch the play button's icon; onDestroy
 * removes both the bar and that listener. Button taps send the prev, toggle-pause and next
 * broadcasts, or close the overlay. Touches on the bar drag it within the screen, and a quick
 * second tap opens MainActivity and stops the service. The touch listener, the position clamp and
 * the configuration handler share the drag state, window parameters and screen bounds kept in
 * fields.
 */
package com.maven.player3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class OverlayControl extends Service
{
  /**
   * These are the bounds for the window's top-left corner, and -1 means not yet measured. The
   * first touch fills them in, because the left panel has no size until it has been laid out.
   */
  private int MAX_X = -1;
  private int MAX_Y = -1;
  /**
   * Window position and raw finger position at the last accepted touch-down; drag moves are
   * measured from these.
   */
  private int PREV_X;
  private int PREV_Y;
  private float START_X;
  private float START_Y;
  ImageView cancle;
  private long clickTime;
  private boolean isShowing = false;
  /**
   * Time of the previous touch-down, compared against goActivityTime milliseconds to detect a
   * double tap.
   */
  private long exClickTime;
  private long goActivityTime = 350L;
  private WindowManager.LayoutParams mParams;
  private LinearLayout mPopupControl;
  private View.OnClickListener mOverlayListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      // Each button carries the tag given in settingLayout: 0 for prev, 1 for toggle pause, 2 for
      // next, 3 for close; any other tag does nothing.
      switch (((Integer)view.getTag()).intValue())
      {
      default:
        return;
      case 0:
        Intent prevIntent = new Intent("com.maven.player3.musicservicecommand.prev");
        OverlayControl.this.sendBroadcast(prevIntent);
        return;
      case 1:
        Intent toggleIntent = new Intent("com.maven.player3.musicservicecommand.togglepause");
        OverlayControl.this.sendBroadcast(toggleIntent);
        return;
      case 2:
        Intent nextIntent = new Intent("com.maven.player3.musicservicecommand.next");
        OverlayControl.this.sendBroadcast(nextIntent);
        return;
      case 3:
      }
      // Close first announces that the overlay is going away, then stops the service, which runs
      // onDestroy and removes the window.
      Intent closeIntent = new Intent("com.maven.player3.overlaycontroller");
      OverlayControl.this.sendBroadcast(closeIntent);
      OverlayControl.this.stopSelf();
    }
  };
  BroadcastReceiver mIntentOverlayControll = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      // Both registered actions land here, and a broadcast without the playing extra counts as not
      // playing, so it shows the play icon.
      if (intent.getBooleanExtra("playing", false))
      {
        OverlayControl.this.play.setImageResource(R.drawable.overlay_pause);
        return;
      }
      OverlayControl.this.play.setImageResource(R.drawable.notification_play);
    }
  };
  ImageView next;
  private LinearLayout overlayLeft;
  ImageView play;
  ImageView prev;
  private View.OnTouchListener mViewTouchListener = new View.OnTouchListener()
  {
    public boolean onTouch(View view, MotionEvent event)
    {
      switch (event.getAction())
      {
      case MotionEvent.ACTION_DOWN:
        OverlayControl.this.clickTime = System.currentTimeMillis();
        // a second tap within goActivityTime opens the main screen
        if (OverlayControl.this.exClickTime + OverlayControl.this.goActivityTime <= OverlayControl.this.clickTime)
        {
          if (OverlayControl.this.MAX_X == -1)
            OverlayControl.this.setMaxPosition();
          OverlayControl.this.START_X = event.getRawX();
          OverlayControl.this.START_Y = event.getRawY();
          OverlayControl.this.PREV_X = OverlayControl.this.mParams.x;
          OverlayControl.this.PREV_Y = OverlayControl.this.mParams.y;
        }
        else
        {
          Intent activityIntent = new Intent(OverlayControl.this, MainActivity.class);
          // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
          activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          OverlayControl.this.startActivity(activityIntent);
          // Clearing the flag stops later move events from calling updateViewLayout on a window
          // that is being torn down.
          OverlayControl.this.isShowing = false;
          OverlayControl.this.stopSelf();
        }
        // Stored in both branches, so the next down is timed against this one.
        OverlayControl.this.exClickTime = OverlayControl.this.clickTime;
        break;
      case MotionEvent.ACTION_MOVE:
        // Raw coordinates are screen-based, so the offset stays correct while the window moves
        // under the finger. Example: a down at raw x 500 with the window at x 100, then a move to
        // 560, gives dx 60 and x 160 before clamping.
        int dx = (int)(event.getRawX() - OverlayControl.this.START_X);
        int dy = (int)(event.getRawY() - OverlayControl.this.START_Y);
        OverlayControl.this.mParams.x = (OverlayControl.this.PREV_X + dx);
        OverlayControl.this.mParams.y = (OverlayControl.this.PREV_Y + dy);
        // Clamping before the layout update keeps the window from being dragged past the screen
        // edges.
        OverlayControl.this.optimizePosition();
        if (OverlayControl.this.isShowing)
          OverlayControl.this.mWindowManager.updateViewLayout(OverlayControl.this.mPopupControl, OverlayControl.this.mParams);
        break;
      default:
        break;
      }
      // Returning true consumes the events, which keeps the move events after a down coming to
      // this listener.
      return true;
    }
  };
  private WindowManager mWindowManager;

  private int convertDipToPixel(float size)
  {
    // Example: 60 dp at a density of 3.0 is 180 px; the int cast drops any fraction.
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
  }

  private void optimizePosition()
  {
    // Clamps x to 0..MAX_X and y to 0..MAX_Y. The lower bounds are applied last, so when a maximum
    // is negative the position ends at 0.
    if (this.mParams.x > this.MAX_X)
      this.mParams.x = this.MAX_X;
    if (this.mParams.y > this.MAX_Y)
      this.mParams.y = this.MAX_Y;
    if (this.mParams.x < 0)
      this.mParams.x = 0;
    if (this.mParams.y < 0)
      this.mParams.y = 0;
  }

  /**
   * Builds the bar from left to right: a panel holding the app icon, then the prev, play, next and
   * close buttons, each a padded 60 dp image in its own horizontal container. The tags set here
   * are what mOverlayListener switches on. The play button starts with the pause image until a
   * play-state broadcast says otherwise.
   */
  private LinearLayout settingLayout(LinearLayout layout)
  {
    this.overlayLeft = new LinearLayout(this);
    LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    leftParams.width = convertDipToPixel(60.0F);
    leftParams.height = convertDipToPixel(60.0F);
    this.overlayLeft.setLayoutParams(leftParams);
    this.overlayLeft.setOrientation(LinearLayout.VERTICAL);
    int padding = convertDipToPixel(10.0F);
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.overlay_icon);
    int imageSize = convertDipToPixel(60.0F);
    icon.setMinimumHeight(imageSize);
    icon.setMinimumWidth(imageSize);
    icon.setPadding(padding, padding, padding, padding);
    this.overlayLeft.addView(icon);
    LinearLayout prevLayout = new LinearLayout(this);
    LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    prevLayout.setLayoutParams(prevParams);
    prevLayout.setOrientation(LinearLayout.HORIZONTAL);
    prevLayout.setGravity(Gravity.CENTER_VERTICAL);
    prevParams.width = convertDipToPixel(60.0F);
    prevParams.height = convertDipToPixel(60.0F);
    this.prev = new ImageView(this);
    this.prev.setMinimumHeight(imageSize);
    this.prev.setMinimumWidth(imageSize);
    this.prev.setPadding(padding, padding, padding, padding);
    this.prev.setImageResource(R.drawable.overlay_prev);
    this.prev.setOnClickListener(this.mOverlayListener);
    this.prev.setTag(new Integer(0));
    prevLayout.addView(this.prev);
    LinearLayout playLayout = new LinearLayout(this);
    LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    playLayout.setLayoutParams(prevParams);
    playLayout.setOrientation(LinearLayout.HORIZONTAL);
    playLayout.setGravity(Gravity.CENTER_VERTICAL);
    playParams.width = convertDipToPixel(60.0F);
    playParams.height = convertDipToPixel(60.0F);
    this.play = new ImageView(this);
    this.play.setMinimumHeight(imageSize);
    this.play.setMinimumWidth(imageSize);
    this.play.setPadding(padding, padding, padding, padding);
    this.play.setImageResource(R.drawable.overlay_pause);
    this.play.setOnClickListener(this.mOverlayListener);
    this.play.setTag(new Integer(1));
    playLayout.addView(this.play);
    LinearLayout nextLayout = new LinearLayout(this);
    LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    nextLayout.setLayoutParams(prevParams);
    nextLayout.setOrientation(LinearLayout.HORIZONTAL);
    nextLayout.setGravity(Gravity.CENTER_VERTICAL);
    nextParams.width = convertDipToPixel(60.0F);
    nextParams.height = convertDipToPixel(60.0F);
    this.next = new ImageView(this);
    this.next.setMinimumHeight(imageSize);
    this.next.setMinimumWidth(imageSize);
    this.next.setPadding(padding, padding, padding, padding);
    this.next.setImageResource(R.drawable.overlay_next);
    this.next.setOnClickListener(this.mOverlayListener);
    this.next.setTag(new Integer(2));
    nextLayout.addView(this.next);
    LinearLayout cancelLayout = new LinearLayout(this);
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    cancelLayout.setLayoutParams(prevParams);
    cancelLayout.setOrientation(LinearLayout.HORIZONTAL);
    cancelLayout.setGravity(Gravity.CENTER_VERTICAL);
    cancelParams.width = convertDipToPixel(60.0F);
    cancelParams.height = convertDipToPixel(60.0F);
    this.cancle = new ImageView(this);
    this.cancle.setMinimumHeight(imageSize);
    this.cancle.setMinimumWidth(imageSize);
    this.cancle.setPadding(padding, padding, padding, padding);
    this.cancle.setImageResource(R.drawable.overlay_cancle);
    this.cancle.setOnClickListener(this.mOverlayListener);
    this.cancle.setTag(new Integer(3));
    cancelLayout.addView(this.cancle);
    layout.addView(this.overlayLeft);
    layout.addView(prevLayout);
    layout.addView(playLayout);
    layout.addView(nextLayout);
    layout.addView(cancelLayout);
    return layout;
  }

  private void setMaxPosition()
  {
    DisplayMetrics metrics = new DisplayMetrics();
    this.mWindowManager.getDefaultDisplay().getMetrics(metrics);
    // Example: a 1080 x 1920 display with a 180 px left panel and a 72 px status bar gives MAX_X
    // 900 and MAX_Y 1668.
    this.MAX_X = (metrics.widthPixels - this.overlayLeft.getWidth());
    this.MAX_Y = (metrics.heightPixels - this.overlayLeft.getHeight() - getStatusBarHeight());
  }

  public int getStatusBarHeight()
  {
    // Looks up the platform's status bar height by resource name; if it is not found the id is 0
    // and the height counts as 0.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0)
      return getResources().getDimensionPixelSize(resourceId);
    return 0;
  }

  public IBinder onBind(Intent intent)
  {
    // Returning null means the service can only be started, not bound.
    return null;
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    // The display size changes on rotation, so the bounds are measured again and the current
    // position is clamped to them before the window moves.
    setMaxPosition();
    optimizePosition();
    this.mWindowManager.updateViewLayout(this.mPopupControl, this.mParams);
  }

  public void onCreate()
  {
    super.onCreate();
    // Set before the window exists, so move events can update the layout from the first drag
    // onward.
    this.isShowing = true;
    this.mPopupControl = new LinearLayout(getBaseContext());
    this.mPopupControl = settingLayout(this.mPopupControl);
    this.mPopupControl.setOnTouchListener(this.mViewTouchListener);
    // The window is not focusable, so key input still goes to the window below.
    this.mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT);
    this.mParams.width = convertDipToPixel(300.0F);
    this.mParams.height = convertDipToPixel(60.0F);
    this.mPopupControl.setBackgroundResource(R.drawable.overlay_bg);
    // mParams.x and mParams.y are offsets from the top-left corner, matching the 0-based clamping
    // in optimizePosition.
    this.mParams.gravity = Gravity.TOP | Gravity.LEFT;
    this.mWindowManager = ((WindowManager)getSystemService("window"));
    // Once added, the bar appears and can receive touches, which is when the touch listener first
    // measures the bounds.
    this.mWindowManager.addView(this.mPopupControl, this.mParams);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.maven.player3.playstatechanged");
    filter.addAction("com.maven.player3.metachanged");
    // Either action refreshes the play button icon from its playing extra.
    registerReceiver(this.mIntentOverlayControll, filter);
  }

  public void onDestroy()
  {
    // The window is removed only when onCreate got as far as creating both the view and the window
    // manager reference.
    if ((this.mWindowManager != null) && (this.mPopupControl != null))
      this.mWindowManager.removeView(this.mPopupControl);
    // Pairs with the registration in onCreate, so the receiver does not outlive the service.
    unregisterReceiver(this.mIntentOverlayControll);
    super.onDestroy();
  }

  public void unbindService(ServiceConnection conn)
  {
    super.unbindService(conn);
  }
}
