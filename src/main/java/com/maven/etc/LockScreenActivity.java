/*
 * Shows a music-control screen over the device lock screen, with a clock, the current track, a
 * seek bar and prev/play/next buttons. onCreate sets the window flags and disables the keyguard
 * when input is restricted. It then starts a worker looper for lockHandler, binds to the playback
 * service, and applies a skin whose package name comes from the "skin_select" preference. Skin
 * resources are looked up by name in that package's Resources, and each one found replaces the
 * layout default. refreshPlaybackInfo pulls track data from the bound service and queues progress
 * on lockHandler, while a Timer started in onStart and cancelled in onStop runs a ClockTicker once
 * a second.
 */
package com.maven.etc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maven.Decoder.Decoder;
import com.maven.InfoClass.SaveModule;
import com.maven.list.MediaUtils;
import com.maven.list.ServiceToken;
import com.maven.player3.IPlaybackService;
import com.maven.player3.IRemoteServiceCallback;
import com.maven.player3.R;

import java.util.Calendar;
import java.util.Timer;

public class LockScreenActivity extends Activity{

    
    /**
     * currentSkin is the package chosen in onCreate and lastSkin is the one last applied; only a
     * difference between them re-runs initViews and loadSkinDrawables.
     */
    private String currentSkin, lastSkin;
    /**
     * Set by loadSkinDrawables; refreshPlaybackInfo uses it to choose between the skin's
     * play/pause drawables and the app's own selectors.
     */
    boolean skinLoaded = false;
    /**
     * Replaced only when the skin provides selector_lockscreen_play or selector_lockscreen_pause.
     */
    Drawable pauseDrawable, playDrawable;
    /**
     * Resources of the skin package, or of this app when the skin package context cannot be
     * created. getColorByName, getStringByName and getDrawableByName all read from it, so
     * loadSkinDrawables must run before any of them.
     */
    private Resources skinResources;
    private static final int DEFAULT_VOLUME_STEP = 12;
    private static final int TIMEOUT_SECONDS = 10;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * The what code of the progress message that refreshPlaybackInfo queues on lockHandler; any
     * pending one is removed before a new one is sent.
     */
    static final int MSG_UPDATE_PROGRESS = 103;
    private static final int MSG_UPDATE_TIME = 104;
    
    RelativeLayout rootLayout;
    
    private Drawable albumArtDrawable;
    /**
     * Its looper backs lockHandler, and onDestroy quits it.
     */
    private ProgressWorker workerThread;
    private ServiceToken serviceBinding;
    /**
     * Set to null in onDestroy; refreshPlaybackInfo does nothing while it is null.
     */
    IPlaybackService playbackService = null;
    /**
     * A 400x400 ARGB_8888 rendering of the skin's unknown-album art, made in loadSkinDrawables.
     */
    Bitmap albumArtBitmap;
    boolean visible = true;
    
    Resources appResources;
    KeyguardManager keyguardManager;
    /**
     * Held only when onCreate disabled the keyguard, so onDestroy knows whether to re-enable it.
     */
    KeyguardManager.KeyguardLock keyguardLock;
    
    ImageView unlockIcon;
    TextView unlockText;
    boolean unlockPending = false;
    
    SaveModule settingsStore;
    private Timer clockTimer;
    LockHandler lockHandler;
    
    boolean paused = false;
    /**
     * True from onCreate and after each onResume, false after onPause.
     */
    boolean resumed = false;
    /**
     * Static, so it is shared by every instance; the name lookups pass it as the package for
     * getIdentifier.
     */
    public static String skinPackage;
    SharedPreferences sharedPreferences;

    
    TextView dateView;
	TextView timeView;
	TextView dayOfWeekView;
	TextView amPmView;
	Calendar calendar;
	
	TextView songNameView;
    TextView albumNameView;
    ImageView prevButton;
    ImageView playButton;
    ImageView nextButton;
    LinearLayout unlockerLayout;
    SeekBar progressBar;
    TextView durationView;
    TextView nowTimeView;
    ImageView albumArtView;

    /**
     * One listener serves the prev, play and next buttons.
     */
    private View.OnClickListener clickListener = new ButtonClickListener(
    		this);
    
    final Handler progressUpdateHandler = new ProgressHandler(this);
    
    Handler timeUpdateHandler = new TimeHandler(this);
    
    Handler dayUpdateHandler = new DayHandler(this);
    
    Handler amPmUpdateHandler = new AmPmHandler(this);
    
    /**
     * Maps a Calendar.DAY_OF_WEEK value (SUNDAY through SATURDAY) to a localized name from the
     * app's own resources, not the skin's; any other value gives an empty string.
     */
    private String getDayName(int day){
        String name = "";
        
        switch(day){
        case Calendar.SUNDAY:
            name = appResources.getString(R.string.lockscreen_sunday);
            break;
        case Calendar.MONDAY:
            name = appResources.getString(R.string.lockscreen_monday);
            break;
        case Calendar.TUESDAY:
            name = appResources.getString(R.string.lockscreen_tuesday);
            break;
        case Calendar.WEDNESDAY:
            name = appResources.getString(R.string.lockscreen_wednesday);
            break;
        case Calendar.THURSDAY:
            name = appResources.getString(R.string.lockscreen_thursday);
            break;
        case Calendar.FRIDAY:
            name = appResources.getString(R.string.lockscreen_friday);
            break;
        case Calendar.SATURDAY:
            name = appResources.getString(R.string.lockscreen_saturday);
        }
        
        return name;
    }
    
    private void initViews(){
        
        // Only these three views are looked up here; the rest are found earlier in onCreate.
        rootLayout = (RelativeLayout)this.findViewById(R.id.root_rl_lockscreen);
        unlockIcon = (ImageView)this.findViewById(R.id.iv_lockscreen_unlock);
        unlockText = (TextView)this.findViewById(R.id.tv_lockscreen_unlock);

        
    }
    
    /**
     * getApplicationInfo throws NameNotFoundException when no package of that name is installed,
     * which is the only way this returns false.
     */
    private boolean isSkinInstalled(String pkg){
        boolean installed = false;
        
        try{
            getPackageManager().getApplicationInfo(pkg, 0);
            installed = true;
        }catch(PackageManager.NameNotFoundException e){
            installed = false;
        }
        
        return installed;
    }
    
    /**
     * Returns 0 when the skin has no color of that name, and callers test for 0 to keep the
     * layout's color.
     */
    private int getColorByName(String colorName){
        int resId = skinResources.getIdentifier(colorName, "color", skinPackage);
        int color = 0;
        if( resId != 0)
            color = skinResources.getColor(resId);
        
        return color;
    }
    
    //해당 day에 일(日) 붙임(String로 리턴)
    private String formatDayOfMonth(int day){
        // A day of 5 becomes "05" followed by the localized day unit string.
        String dateText = String.format("%02d", day);
        dateText += appResources.getString(R.string.lockscreen_day_unit);
        
        return dateText;
    }

    /**
     * Loads the skin package's Resources and overrides each lockscreen drawable or color that the
     * skin defines by name; anything not found keeps the layout value. rootLayout, unlockIcon and
     * unlockText come from initViews and the other views from onCreate, so both must be set
     * beforehand.
     */
    private void loadSkinDrawables(){
        Context packageContext;
        
        try{
            // CONTEXT_IGNORE_SECURITY lets another package's resources be loaded; if the package
            // is missing, this app's own context is used and skinLoaded is still set.
            packageContext = createPackageContext(skinPackage, Context.CONTEXT_IGNORE_SECURITY);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            packageContext = this;
        }
        
        skinResources = packageContext.getResources();
        skinLoaded = true;
        
        Drawable bgDrawable = getDrawableByName("lockscreen_shadow");
        if(bgDrawable != null){
            rootLayout.setBackgroundDrawable(bgDrawable);
        }
        
        Drawable unlockIconDrawable = getDrawableByName("lockscreen_unlock");
        if(unlockIconDrawable != null){
            unlockIcon.setImageDrawable(unlockIconDrawable);
        }
        
        int unlockTextColor = getColorByName("lockscreen_text_color");
        if(unlockTextColor!=0){
            unlockText.setTextColor(unlockTextColor);
        }
        int dayOfWeekColor = getColorByName("text_color_main_albumname");
        if(dayOfWeekColor!=0){
            dayOfWeekView.setTextColor(dayOfWeekColor);
        }
        int albumNameColor = getColorByName("text_color_main_albumname");
        if (albumNameColor != 0) {
            albumNameView.setTextColor(albumNameColor);
        }
        Drawable prevDrawable = getDrawableByName("selector_lockscreen_prev");
        if(prevDrawable != null){
            prevButton.setImageDrawable(prevDrawable);
        }
        Drawable nextDrawable = getDrawableByName("selector_lockscreen_next");
        if(nextDrawable != null){
            nextButton.setImageDrawable(nextDrawable);
        }
        Drawable skinPlayDrawable = getDrawableByName("selector_lockscreen_play");
        if (skinPlayDrawable != null) {
            playButton.setImageDrawable(skinPlayDrawable);
            // Kept so refreshPlaybackInfo can switch the icon back from pause to play.
            playDrawable = skinPlayDrawable;
        }
        Drawable skinPauseDrawable = getDrawableByName("selector_lockscreen_pause");
        if(skinPauseDrawable != null){
            pauseDrawable = skinPauseDrawable;
        }
        Drawable progressDrawable = getDrawableByName("progress_horizontal");
        if(progressDrawable != null){
            progressBar.setProgressDrawable(progressDrawable);
        }
        Drawable unknownArtDrawable = getDrawableByName("albumart_mp_unknown");
        if(unknownArtDrawable != null){
            albumArtView.setImageDrawable(unknownArtDrawable);
        }
        Drawable skinAlbumArtDrawable = getDrawableByName("albumart_mp_unknown");
        
        if(skinAlbumArtDrawable != null){
        	albumArtDrawable = skinAlbumArtDrawable;
        	// The drawable is rendered once into a fixed 400x400 bitmap, with its bounds set to
        	// the full size so it fills the bitmap.
        	albumArtBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        	
        	Canvas canvas = new Canvas(albumArtBitmap);
        	albumArtDrawable.setBounds(0, 0, 400, 400);
        	albumArtDrawable.draw(canvas);
        	
        }
    }
    
    final String getTimeText(){
        // HOUR runs from 0 to 11, so it needs the adjustment below.
        calendar = Calendar.getInstance();
        
        // Example: at 12:05 PM, HOUR is 0 and AM_PM is PM, so hour becomes 12 and the text is
        // "12:05". At 12:05 AM hour stays 0 and gives "00:05", and at 3:07 PM it gives "03:07".
        int hour = calendar.get(Calendar.HOUR);
        
        if( calendar.get(Calendar.AM_PM) == Calendar.PM && hour == 0){
            hour = 12;
        }
        
        int minute = calendar.get(Calendar.MINUTE);
        
        return String.format("%02d:%02d", hour,minute);
    }
    
    /**
     * Calendar.MONTH is zero-based, matching the JANUARY through DECEMBER constants; an unmatched
     * value gives an empty string.
     */
    private String getMonthName(int month){
        String name = "";
        switch(month){
        case Calendar.JANUARY:
            name = appResources.getString(R.string.lockscreen_january);
            break;
        case Calendar.FEBRUARY:
            name = appResources.getString(R.string.lockscreen_february);
            break;
        case Calendar.MARCH:
            name = appResources.getString(R.string.lockscreen_march);
            break;
        case Calendar.APRIL:
            name = appResources.getString(R.string.lockscreen_april);
            break;
        case Calendar.MAY:
            name = appResources.getString(R.string.lockscreen_may);
            break;
        case Calendar.JUNE:
            name = appResources.getString(R.string.lockscreen_june);
            break;
        case Calendar.JULY:
            name = appResources.getString(R.string.lockscreen_july);
            break;
        case Calendar.AUGUST:
            name = appResources.getString(R.string.lockscreen_august);
            break;
        case Calendar.SEPTEMBER:
            name = appResources.getString(R.string.lockscreen_september);
            break;
        case Calendar.OCTOBER:
            name = appResources.getString(R.string.lockscreen_october);
            break;
        case Calendar.NOVEMBER:
            name = appResources.getString(R.string.lockscreen_november);
            break;
        case Calendar.DECEMBER:
            name = appResources.getString(R.string.lockscreen_december);
            break;
        }
        
        return name;
    }
    
    /**
     * Returns null when the skin defines no string of that name.
     */
    private String getStringByName(String aName){
        int resId = skinResources.getIdentifier(aName, "string", skinPackage);
        String text = null;
        if(resId != 0)
            text = skinResources.getString(resId);
        
        return text;
    }
    
    /**
     * Returns null when the skin defines no drawable of that name, which loadSkinDrawables checks
     * before each assignment.
     */
    private Drawable getDrawableByName(String aName){
        int resId = skinResources.getIdentifier(aName, "drawable", skinPackage);
        Drawable drawable = null;
        if(resId != 0)
            drawable = skinResources.getDrawable(resId);
        
        return drawable;
    }
    
    final String getDateText(){
        calendar = Calendar.getInstance();
        
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        // Two spaces separate the month name from the day text, for example the month name, then
        // "05" plus the day unit.
        return String.format("%s  %s", getMonthName(month), formatDayOfMonth(day));
    }
    
    final String getDayText() {
        calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        return getDayName(dayOfWeek);
    }
    final String getAmPmText(){
        calendar = Calendar.getInstance();
        int amPm = calendar.get(Calendar.AM_PM);
        // The marker uses fixed "AM" and "PM" letters, not a localized resource.
        String amPmStr = (amPm == Calendar.PM ? "PM" : "AM");
        
        return amPmStr;
    }

	  /**
	   * Reads album, track, duration and position from the service, then queues a progress update
	   * and sets the play button icon, the duration text and the seek bar maximum.
	   */
	  final void refreshPlaybackInfo() {
	        if (playbackService != null) {
	            try {
	                albumNameView.setText( playbackService.getAlbumName() );
	                songNameView.setText( playbackService.getTrackName() );
	                
	                long completed = 0;
	                long total = playbackService.getDuration();
	                
	                // A negative duration sends ProgressInfo(-1, -1) in place of real values.
	                if(total < 0){
	                    lockHandler.removeMessages(MSG_UPDATE_PROGRESS);
	                    Message msg = lockHandler.obtainMessage(MSG_UPDATE_PROGRESS, new ProgressInfo(-1L, -1L));
	                    msg.sendToTarget();
	                }else{
	                    // The position is multiplied by 1000 before the cast, so a position of 3
	                    // becomes 3000. Removing pending messages first drops any older
	                    // unprocessed update in favour of this one.
	                    completed = (long) (playbackService.getCurrentPosition() * 1000);
	                    lockHandler.removeMessages(MSG_UPDATE_PROGRESS);
	                    Message msg = lockHandler.obtainMessage(MSG_UPDATE_PROGRESS, new ProgressInfo(completed, total));
	                    msg.sendToTarget();
	                }
	            } catch (RemoteException e){
	                // finish() only requests closing; the block below still runs while
	                // playbackService is non-null.
	                finish();
	            }
	            // The icon shows play while stopped and pause while playing; without a loaded skin
	            // the app's own selectors are used.
	            if(playbackService != null){
	                try {
	                    if (!playbackService.isPlaying()) {
	                        if(skinLoaded){
	                            playButton.setImageDrawable(playDrawable);
	                        }else{
	                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_lockscreen_play));
	                        }
	                    } else {
	                        if(skinLoaded){
	                            playButton.setImageDrawable(pauseDrawable);
	                        }else{
	                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_lockscreen_pause));
	                        }
	                    }
	                    // The seek bar maximum and the duration text are in milliseconds.
	                    int duration = playbackService.getDuration();
	                    durationView.setText( Decoder.formatTime( duration ) );
	                    progressBar.setMax(duration);
	                }
	                catch (RemoteException e) {
	                }catch(Resources.NotFoundException e){
	                }
	            }
	        }
	    }
    
    private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
    IRemoteServiceCallback serviceCallback = new ServiceCallback(this);
    
    /**
     * requestWindowFeature must be called before setContentView, so the window setup comes first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_SHOW_WHEN_LOCKED lets this window appear on top of the lock screen, with the
        // wallpaper showing through the transparent background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        
        //keyguard 관련
        keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is disabled only when it is currently restricting input; the lock object is
        // kept so onDestroy can re-enable it.
        if(keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode() == true){
            keyguardLock = keyguardManager.newKeyguardLock("my lock");
            keyguardLock.disableKeyguard();
        }
        
        appResources = getResources();

        setContentView(R.layout.lockscreen);
        settingsStore = new SaveModule( getSharedPreferences("SaveModule", MODE_PRIVATE));
        resumed = true;
        
        workerThread = new ProgressWorker("progress worker");
        // lockHandler is built on the worker's looper, so its messages run on that looper; it is
        // created before the service is bound because refreshPlaybackInfo posts to it.
        lockHandler = new LockHandler(this, workerThread.getLooper());
        
        //Date, time, day of week and AM/PM views
		dateView = (TextView) findViewById(R.id.tvDate);
		timeView = (TextView) findViewById(R.id.tvTime);
		dayOfWeekView = (TextView) findViewById(R.id.tvDayOfWeek);
		amPmView = (TextView) findViewById(R.id.tvAMPM);
        
        // The returned token is kept for MediaUtils.unbindFromService in onDestroy.
        serviceBinding = MediaUtils.bindToService(this, serviceConnection);
        songNameView = (TextView) findViewById(R.id.tvLockSongName);
        albumNameView = (TextView) findViewById(R.id.tvLockAlbumName);

        prevButton = (ImageView) findViewById(R.id.btnLockPrev);
        playButton = (ImageView) findViewById(R.id.btnLockPlay);
        nextButton = (ImageView) findViewById(R.id.btnLockNext);

        prevButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        unlockerLayout = (LinearLayout) findViewById(R.id.btnLockUnlocker);

        unlockerLayout.setOnClickListener(new UnlockClickListener (
        		this));

        progressBar = (SeekBar) findViewById(R.id.sbLockMusicPosition);
        durationView = (TextView) findViewById(R.id.tvLockSongDuration);
        nowTimeView = (TextView) findViewById(R.id.tvLockNowTime);

        progressBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        albumArtView = (ImageView) findViewById(R.id.ivLockAlbumArt);     
        
        
        
     sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  
     // Defaults to this app's package, so with no stored choice the app's own resources act as the
     // skin.
     skinPackage = sharedPreferences.getString("skin_select", this.getPackageName());
     
           
    // A skin package that is not installed also falls back to this app's package.
    if( !this.isSkinInstalled(skinPackage) ){
           
        skinPackage = this.getPackageName();
    }
           
    currentSkin = skinPackage;
           
    // lastSkin starts out null, so the first pass through onCreate always applies the skin.
    if( !currentSkin.equals(lastSkin) ){
       initViews();
       loadSkinDrawables();
    }
       
    lastSkin = currentSkin;

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Re-enables the keyguard only if onCreate disabled it.
        if(keyguardLock != null){
            keyguardLock.reenableKeyguard();
        }
        keyguardLock = null;
        keyguardManager = null;
        // Stops the looper behind lockHandler.
        workerThread.quit();
        
        // The callback is unregistered while the binder is still connected, before unbinding. A
        // binding that has not connected yet is undone too.
        if(playbackService != null && serviceConnection != null){
            try {
                //Unregister service call back
                playbackService.unregisterCallback(serviceCallback);
            }
            catch (RemoteException e) {
            }
            playbackService = null;
        }
        MediaUtils.unbindFromService(serviceBinding);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        this.resumed = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        this.resumed = true;
        // Sends an empty message to timeUpdateHandler at once rather than waiting for the next
        // timer tick.
        timeUpdateHandler.sendEmptyMessage(0);

        // A new SaveModule is built over the "SaveModule" preferences on every resume, as in
        // onCreate.
        settingsStore = new SaveModule( getSharedPreferences("SaveModule", MODE_PRIVATE));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        calendar = Calendar.getInstance();
        
        ClockTicker clockTicker = new ClockTicker(this);
        
        // Delays the first tick until just before the next second boundary. At 10:00:00.250 the
        // millisecond is 250, so the first run comes after 749 ms and later runs follow every 1000
        // ms.
        int ms  = 999 - calendar.get(Calendar.MILLISECOND);
        // A fresh daemon Timer is made on each start because onStop cancels the previous one, and
        // a cancelled Timer cannot schedule again; as a daemon it does not keep the process alive.
        clockTimer = new Timer(true);
        clockTimer.schedule(clockTicker, ms, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the clock ticks while the activity is stopped.
        clockTimer.cancel();
    }
    

    
}
