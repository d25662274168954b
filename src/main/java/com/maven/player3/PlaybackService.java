/*
 * Runs music playback as an Android service. The IPlaybackService binder is the one control
 * surface: broadcast receivers, the phone-state and audio-focus listeners, onStartCommand and the
 * notification buttons all end in its play, pause, next and prev methods. The queue is a list of
 * MediaStore audio IDs in mSongList, and mSongIndex points at the current entry. mCursor holds
 * that one row, and every metadata getter reads from it, so the cursor must be queried again
 * whenever the index changes. MavenMediaPlayer state callbacks become mHandler messages that
 * advance, skip unplayable songs or refresh bound clients. Each change ends in notifyChange, which
 * broadcasts metadata, mirrors it into widget preferences and refreshes the notification and the
 * lock-screen remote control.
 */
package com.maven.player3;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.maven.EffectActivities.EffectHotkeyActivity;
import com.maven.EffectActivities.VolumeEffectActivity;
import com.maven.InfoClass.SaveModule;
import com.maven.Maven.MavenEffect;
import com.maven.ctrl.MavenInterface;
import com.maven.ctrl.MavenMediaPlayer;
import com.maven.etc.ListController;
import com.maven.etc.LockScreenActivity;
import com.maven.etc.WidgetBGSettingActivity;
import com.maven.list.MediaUtils;
import com.maven.list.SongsShuffler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Provides "background" audio playback capabilities, allowing the user to
 * switch between activities without stopping playback.
 */
public class PlaybackService extends Service {
	// ConstantS									

	private static final String BLUETOOTH_HEADSET_ACTION = "android.bluetooth.headset.action.STATE_CHANGED";
	/**
	 * Action and extra of a headset state broadcast, registered next to the wired headset plug in
	 * onCreate. In headSetConnectReceiver, an extra value of 0 or 1 selects the effect output
	 * path, the same way as for a wired headset.
	 */
	private static final String BLUETOOTH_HEADSET_STATE = "android.bluetooth.headset.extra.STATE";

	/**
	 * Message codes for mHandler. NEXT_PLAYING advances after a song completes. SLEEP_PLAYING
	 * refreshes clients in the same way as code 1. EARPHONE_OFF tells clients the headset was
	 * removed. NOTIFY carries an action string in msg.obj, which is broadcast through notifyChange
	 * without refreshing the notification.
	 */
	public static final int EARPHONE_OFF 	= 12; 
	public static final int NEXT_PLAYING 	= 10; 
	public static final int SLEEP_PLAYING 	= 9; 
	public static final int NOTIFY 			= 100;	

	/**
	 * Sent to mHandler by playAudio and by the player's error callback. The handler records the
	 * current song as unplayable and moves on in the direction held by skipForward.
	 */
	public static final int CANNOT_PLAY 	= 3;

	public static final String EXIT_BROADCAST						= "com.maven.player3.exit";

	/** pause */
	public static final String CMDPAUSE 									= "pause";
	public static final String CMDSTOP 										= "stop";
	/** to toggle pause and play */
	public static final String CMDTOGGLEPAUSE 								= "togglepause";
	/** song change */
	public static final String CMDPREVIOUS 									= "previous";
	public static final String CMDNEXT 										= "next";

	/**
	 * Sent as a NOTIFY action when a completion ends playback instead of advancing: play mode 0,
	 * or play mode 3 at the end of the list or of a shuffle pass.
	 */
	public static final String STOP_PLAYING 								= "com.maven.player3.stopplaying";

	/**License*/
	public static final String LICENSE_FAIL 								= "com.maven.player3.license.fail";

	/**
	 * Actions broadcast by notifyChange. Each carries the current song's id, artist, album, track,
	 * play flags, art URI, play mode and shuffle flag as extras.
	 */
	public static final String PLAYSTATE_CHANGED 							= "com.maven.player3.playstatechanged";
	/** song information change */
	public static final String META_CHANGED 								= "com.maven.player3.metachanged";
	/** list change */
	public static final String QUEUE_CHANGED 								= "com.maven.player3.queuechanged";
	/**shuffle and repeat change */
	public static final String SHUFFLE_AND_REPEAT_CHANGED					= "com.maven.player3.shuffle_and_repeat_changed";
	
	public static final String EFFECT_CHANGED                               = "com.maven.player3.effectchanged";

	/**
	 * In onStartCommand this action makes the service broadcast PLAYSTATE_CHANGED again.
	 * mIntentReceiver also registers it but has no branch for it.
	 */
	public static final String SERVICECMD 									= "com.maven.player3.musicservicecommand";

	public static final String EFFECT_ACTION 								= "com.maven.player3.musicservicecommand.effect";
	/**
	 * Handled twice: by mIntentReceiver as broadcasts and by onStartCommand as service intents
	 * from the notification buttons. mediaButtonReceiver maps hardware keys onto TOGGLEPAUSE, NEXT
	 * and PREV.
	 */
	public static final String TOGGLEPAUSE_ACTION 							= "com.maven.player3.musicservicecommand.togglepause";
	public static final String PAUSE_ACTION 								= "com.maven.player3.musicservicecommand.pause";
	// action for one of next, prev buttons
	public static final String NEXT_ACTION 									= "com.maven.player3.musicservicecommand.next";
	public static final String PREV_ACTION 									= "com.maven.player3.musicservicecommand.prev";			
	public static final String NO_ACTION 									= "com.maven.player3.musicservicecommand.noaction";
	/**
	 * Set only on the notification's cancel button. onStartCommand stops playback, broadcasts the
	 * state and removes the foreground notification.
	 */
	public static final String NOTIFICATION_CTRL_CANCEL 					= "com.maven.player3.musicservicecommand.noticancel";

	public static final String SLEEP_ACTION 								= "com.maven.player3.musicservicecommand.sleeptimer";

	/**
	 * Widget actions that step the persisted values. The play mode goes through 0 to 3 and wraps;
	 * the shuffle flag is inverted.
	 */
	public static final String PLAYMODE_ACTION 								= "com.maven.player3.musicservicecommand.playmode";
	public static final String SHUFFLEMODE_ACTION 							= "com.maven.player3.musicservicecommand.shufflemode";

	/**
	 * Service intent from a widget. Its "what" extra is one of the two constants below and chooses
	 * which settings activity is opened.
	 */
	public static final String WIDGET_ACTION 								= "com.maven.player3.musicservicecommand.widget";
	public static final String WIDGET_ACTION_BACK_CHANGE 					= "widget_action_back_change";
	public static final String WIDGET_ACTION_EFFECT_CHANGE 					= "widget_effect_change";

	/**
	 * Created in onCreate when missing. Computed once at class load from the external storage
	 * root.
	 */
	private static final String DEFAULT_FOLDERPATH = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/Maven3D/LyricsCache";
	//Variables
	public static String[] songQuery = 
		{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.ARTIST_ID 
	};

	/**
	 * Partial wake lock created in onCreate with reference counting off, so a single release frees
	 * it whatever the number of acquires. onDestroy releases it when it is set.
	 */
	private static PowerManager.WakeLock sWakeLock = null;

	/**
	 * Base URI for album art. Appending an album id gives that album's image, which is used for
	 * the broadcast extra and for the MAVEN_IMG copies.
	 */
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Screen size read once in onCreate. Lock-screen artwork is requested at this size, and the
	 * fallback image is scaled to it minus 100 pixels on each axis.
	 */
	private int deviceWidth;
	private int deviceHeight;
	private AudioManager mAudioManager;

	//Maven Player values
	private MavenEffect mavenEffect;
	private MavenMediaPlayer mMavenPlayer;

	public static String SKIN_Package = null;
	/**
	 * Count of unplayable songs in the current run of skips. A successful play() resets it, and
	 * the CANNOT_PLAY handler compares it with the list size to decide when to give up.
	 */
	public static int canNotPlaySongcount = 0;

	private KeyguardManager mKeyguardManager;
	private PowerManager mPowerManager;
	private Notification notification;
	private RemoteViews contentView;
	private NotificationManager mNM;

	private Resources mResources;
	private int notificationCount;
	private int notification_album_size;
	private AudioFile audioFile;
	private Tag tag;
	private BitmapDrawable D_albumart_mp_unknown_list;
	// recent call state
	boolean mIsCalling = false;
	/**
	 * Set when a call starts while music is playing, so the return to CALL_STATE_IDLE resumes
	 * playback. mIsCalling covers ringing; mIsOutgoingCall covers going off-hook without ringing
	 * first.
	 */
	boolean mIsOutgoingCall = false;
	/**
	 * Last call state reported by phoneStateListener. Headset-hook gestures act only while this is
	 * CALL_STATE_IDLE.
	 */
	int callState = 0;

	/**
	 * True once setLargeNotification has posted the ongoing notification. It decides whether the
	 * next refresh must call startForeground, and stopForegroundWithNotify clears it.
	 */
	private boolean isNotificationRunning;
	/**
	 * Bound clients that receive screen refresh, unplayable-song and earphone events from
	 * mHandler. mAlbumArtCallbacks receives only the completion of an album art scan.
	 */
	final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
	final RemoteCallbackList<IAlbumArtCallback> mAlbumArtCallbacks = new RemoteCallbackList<IAlbumArtCallback>();
	/** nowPlaying item */
	private int mSongIndex = 0;
	/** repeat mode */
	private int mPlayMode = 2;
	/** shuffle mode */
	private boolean mIsShuffle = false;


	/**
	 * Path of the current song, set by playAudio from the cursor's DATA column. It is returned by
	 * getSongPath and getAlsongFullLyrics and written to the widget preferences.
	 */
	private String mSongPath ="";
	/** direction to skip a song that cannot play: true next, false previous */
	private boolean skipForward = true;
	/** error number */ 
	private int errorNum = 0;
	/**EQ value*/
	private boolean mIsEqualizerOn = false;

	/**
	 * Becomes true after the first successful play. isInitialized reports it, and it is stored as
	 * "init" in the widget preferences.
	 */
	protected boolean isPlayBooleanVarForWidget;
	private String mSongName;
	private String mAlbumName;
	/**
	 * Number of songs completed in shuffle with play mode 3. When it reaches the list size,
	 * playback stops and the count goes back to 0.
	 */
	private int shuffleCount = 0;
	/**
	 * Cleared by a LICENSE_FAIL action. While it is false, play() still takes audio focus but
	 * never starts the player.
	 */
	private boolean licenseUser = true;
	private boolean notiUpdate = false;

	/**
	 * Array shared between the binder's list methods and SaveModule. setSongList keeps the
	 * caller's array here, and getSongList refills the same array in place.
	 */
	private long[] mSongListTemp = null;
	/** save current song list */
	private ListController mSongList = new ListController();
	/** IDs of the songs that could not be played */
	private ListController mCannotPlayListID = new ListController();
	/** cursor of the current song */
	private Cursor mCursor = null;

	/** nowPlaying for suffle*/ 
	private SongsShuffler mShuffler = new SongsShuffler();
	/**
	 * Read only by getNextAlbumId, which returns -1 while this is null.
	 */
	private Cursor mNextCursor = null;

	private final int notificaion_level = 13;
	private boolean notify_able = false;
	/**
	 * Stays true until onStartCommand runs. playIfNotStartedBySystem uses it to skip one automatic
	 * play when the service was only bound.
	 */
	private boolean isStartedBySystem = true;
	private RemoteControlClient mRemoteControlClient;
	/**
	 * Title source for getTrackName: "TAG Name" uses the tag title, and any other value uses the
	 * file name. Loaded from the list_select preference and changed by setListFormat.
	 */
	private String ListFormat = null;
	/**
	 * Speed state: isPSC is the on/off switch, setPSC the last value given to setSpeed, and spPSC
	 * the stored speed preference, which is used only for the first song played.
	 */
	private boolean isPSC = false;
	private boolean firstPCSset=true;
	private int setPSC;
	private int spPSC;
	SharedPreferences sp;
	SharedPreferences settingPref;
	SaveModule saveModule;
	/**
	 * Preference switches read in onCreate and changed by the binder setters. use_autopause gates
	 * pausing on headset unplug, use_mediabutton gates hardware button broadcasts, and
	 * use_lockscreen gates the lock-screen display.
	 */
	boolean use_autopause;
	boolean use_brightness;
	boolean use_fadeout;
	boolean use_lockscreen;
	boolean use_mediabutton;
	private ComponentName mRemoteControlResponder;

	private int mStartId = 0;
	private boolean callDestroyed = false;
	/**
	 * Last intent built by notifyChange. It is replayed to the lock-screen remote control when the
	 * screen turns off or the lock-screen setting is switched on.
	 */
	private Intent lastSongMetaIntent;
	/**
	 * Set by getLockScreenEnabled for choice 2, which shows playback on the lock screen through
	 * RemoteControlClient instead of LockScreenActivity.
	 */
	private boolean isLockScreenKitkatSelected;
	private RemoteAlbumThread remoteAlbumThread;

	/** Skip Button **/
	private final long resetTerm = 1000;
	/**
	 * Down time of the previous media key. Presses less than resetTerm (1000 ms) after it add to
	 * count; a later press starts a new sequence.
	 */
	private long pastTime = 0;
	private int count = 0;
	/**
	 * Press count at the latest headset-hook press. The timer acts only on the message whose what
	 * is not below it, so only the last press of a burst takes effect.
	 */
	private int headsetControlCase = -1;
	/**
	 * Runs one second after each headset-hook press, with msg.what set to the press count at that
	 * time. Example of two presses 400 ms apart: messages 1 and 2 are queued and
	 * headsetControlCase becomes 2. Message 1 fails 1 >= 2 and is dropped; message 2 runs next().
	 * One press toggles play or pause, and three presses go to the previous song.
	 */
	private Handler hHeadsetControlTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what >= headsetControlCase && callState == TelephonyManager.CALL_STATE_IDLE){
				try {
					switch (headsetControlCase) {
					case 1:
						// play / pause
						if (mPlaybackBinder.isPlaying()){ mPlaybackBinder.pause(false, false); mHandler.sendEmptyMessage(1); }
						else mPlaybackBinder.play(); break;
					case 2: mPlaybackBinder.next(); break;
					case 3: mPlaybackBinder.prev(); break;
					}
				} catch (RemoteException e) {
				}
			}
		}}; 
		/**
		 * Called when media button commands are received from widget buttons or
		 * headphone buttons.
		 */
		private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Receives the command actions registered in onCreate, plus the broadcasts that
				// mediaButtonReceiver builds from hardware keys. When use_mediabutton is off,
				// broadcasts flagged as coming from a media button are ignored entirely.
				String action = intent.getAction();
				String cmd = intent.getStringExtra("command");

				boolean isFromMediaButton = intent.getBooleanExtra("isFromMediaButton", false);
				if( ( isFromMediaButton && use_mediabutton ) || !isFromMediaButton){
					// These extras exist only on broadcasts built by mediaButtonReceiver. Other
					// senders fall straight through to the command dispatch below.
					long eventTime = intent.getLongExtra("keyEventDownTime", -1);
					int eventKeyCode = intent.getIntExtra("keyEventKeyCode", -1);
					boolean doHeadsetControl = false;

					if(eventTime!=-1 && eventKeyCode!=-1){
						if(pastTime+resetTerm <= eventTime){
							count=0;
							headsetControlCase = -1;
						}
						pastTime = eventTime;
						switch (eventKeyCode) {
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						case KeyEvent.KEYCODE_MEDIA_PLAY:
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							// All play/pause style keys add to the press count. Only the headset
							// hook is deferred to the timer; the other keys continue to the
							// TOGGLEPAUSE dispatch at once.
							count ++;
							if(eventKeyCode == KeyEvent.KEYCODE_HEADSETHOOK){
								doHeadsetControl = true;
							}
						}
						// A headset-hook press is never dispatched directly. During a call no
						// timer message is queued, so the press is dropped.
						if(doHeadsetControl){
							headsetControlCase = count;
							if(callState == TelephonyManager.CALL_STATE_IDLE)
							hHeadsetControlTimer.sendEmptyMessageDelayed(count,1000);
							return;
						}
					}
					try {
						// Support Headset Control
						if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
							mPlaybackBinder.next();
						} else if (CMDPREVIOUS.equals(cmd) || PREV_ACTION.equals(action)) {
							mPlaybackBinder.prev();								
						} else if (CMDTOGGLEPAUSE.equals(cmd) || TOGGLEPAUSE_ACTION.equals(action)) {
							if (mPlaybackBinder.isPlaying()) {
								mPlaybackBinder.pause(false,false);
							} else {
								mPlaybackBinder.play();
							}
						} else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
							mPlaybackBinder.pause(false, false);
						} else if (CMDSTOP.equals(cmd)) {
							mPlaybackBinder.stop(true, true);
						}else if (LICENSE_FAIL.equals(action)){
							mPlaybackBinder.pause(false, false);
							licenseUser = false;
						}
					} catch (RemoteException e) {}

				}
			}
		};

		private boolean playingOnCall = false;
		private int currentVolume = 0;
		/**
		 * Pauses on a permanent loss of audio focus and records that it did so in playingOnCall.
		 * The next gain resumes only in that case, so music the user paused stays paused.
		 */
		private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
					try {
						if (mPlaybackBinder.isPlaying()) {
							mPlaybackBinder.pause(false,false);
							playingOnCall = true;
						}
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					break;
				// Transient gains are handled like full gains. Transient loss codes reach the
				// default branch and leave playback alone.
				case AudioManager.AUDIOFOCUS_GAIN:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					try {
						if (!mPlaybackBinder.isPlaying() && playingOnCall) {
							mPlaybackBinder.play();
							playingOnCall = false;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				default:
					break;
				}

			}
		};

		TelephonyManager tm;
		/**
		 * Pauses for ringing or off-hook calls and resumes at CALL_STATE_IDLE only if this
		 * listener did the pausing. callState is updated first, so the headset timer sees the new
		 * state.
		 */
		private PhoneStateListener phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				callState = state;
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE :
					if (mIsCalling || mIsOutgoingCall) {
						try {
							mPlaybackBinder.play();
						} catch (RemoteException e) {}

					}
					mIsCalling = false;
					mIsOutgoingCall = false;
					break;
				// mIsCalling is cleared again when nothing was playing, so hanging up will not
				// start music the user never had running.
				case TelephonyManager.CALL_STATE_RINGING :
					mIsCalling = true;
					try {
						if (mPlaybackBinder.isPlaying()) {
							mPlaybackBinder.pause(false,false);								
						}else {
							mIsCalling = false;
						}
					} catch (RemoteException e) {}
					break;
				// Off-hook without ringing first is treated as an outgoing call. After a ringing
				// call, mIsCalling already holds the resume decision.
				case TelephonyManager.CALL_STATE_OFFHOOK :
					if (!mIsCalling) {
						mIsOutgoingCall = true;
						try {
							if (mPlaybackBinder.isPlaying()) {
								mPlaybackBinder.pause(false, false);								
							}else {
								mIsOutgoingCall = false;
							}
						} catch (RemoteException e) {}								
					}
					break;	

				default:
					break;

				}
				super.onCallStateChanged(state, incomingNumber);
			};
		};

		/*
		 * SD Card Listener
		 * */
		BroadcastReceiver MountReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ( intent != null )
				{
					String action = intent.getAction();

					if ( Intent.ACTION_MEDIA_UNMOUNTED.equals(action) )
					{
					}
					else if ( Intent.ACTION_MEDIA_MOUNTED.equals(action) )
					{
					}
				}
			}
		};

		/**
		 * Converts ACTION_MEDIA_BUTTON key events into this service's own action broadcasts. It
		 * adds the key down time and key code, which mIntentReceiver needs for counting headset
		 * presses.
		 */
		BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

				if(event == null) return;
				// Only key-down events pass, so one physical press is counted once.
				if(event.getAction() == KeyEvent.ACTION_UP) return;

				String action = "noaction";
				int KeyCode = event.getKeyCode();
				switch(KeyCode){ 
				case KeyEvent.KEYCODE_MEDIA_NEXT:           action = PlaybackService.NEXT_ACTION;   break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:       action = PlaybackService.PREV_ACTION;        break;
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:     action = PlaybackService.TOGGLEPAUSE_ACTION; break; 
				case KeyEvent.KEYCODE_MEDIA_PLAY:           action = PlaybackService.TOGGLEPAUSE_ACTION; break;  //Play
				case KeyEvent.KEYCODE_MEDIA_PAUSE:          action = PlaybackService.TOGGLEPAUSE_ACTION; break;  //Pause
				case KeyEvent.KEYCODE_HEADSETHOOK:          action = PlaybackService.TOGGLEPAUSE_ACTION; break;  //Headset
				}

				// Keys outside the mapped set leave action as "noaction", and nothing is sent.
				if(!action.equals("noaction")){
					Intent i = new Intent(action);
					i.putExtra("isFromMediaButton", true);
					i.putExtra("keyEventDownTime", event.getDownTime());
					i.putExtra("keyEventKeyCode", KeyCode);
					context.sendBroadcast(i);
				}

			}
		};
		
		/**Un-plug headset & headset connect broadcast receiver*/  
		BroadcastReceiver headSetConnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On ACTION_AUDIO_BECOMING_NOISY, an enabled autopause pauses playback, refreshes the
            // notification and tells clients the earphone was removed.
            if(use_autopause && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ){
                try {
                    if (mPlaybackBinder.isPlaying()) {
                        mPlaybackBinder.pause(true, true);
                        hArtwork.sendEmptyMessage(0);
                        mHandler.sendEmptyMessage(EARPHONE_OFF);
                    }
                } catch (RemoteException e1) {

                    e1.printStackTrace();
                }
            }
            // Both headset broadcasts put their connection state in an int extra. State 0 switches
            // the effect to output path 1 and state 1 to path 0; other actions leave it at -1 and
            // change nothing.
            int headSetState = -1;
            if(action.equals(Intent.ACTION_HEADSET_PLUG)){
                headSetState = intent.getExtras().getInt("state");
            } else if(action.equals(BLUETOOTH_HEADSET_ACTION)) {
                headSetState = intent.getExtras().getInt(BLUETOOTH_HEADSET_STATE);
            }
            if(headSetState==0){
                mavenEffect.setOutputPath(1);
            } else if(headSetState==1){
                mavenEffect.setOutputPath(0);
            }

            // The screen-on action is registered too, but only screen-off leads to any action
            // here.
            if(action.equals(Intent.ACTION_SCREEN_OFF)){
                setLockScreen();
            }
        }

        // Runs on screen-off. When the lock-screen option is on and music is playing, it either
        // pushes the last metadata to RemoteControlClient (choice 2 on KitKat and later) or brings
        // LockScreenActivity to the front. Otherwise, on API levels that have the remote control
        // client, it clears the lock-screen controls.
        private void setLockScreen() {
            boolean isLockScreenEnableCase = false;
            try {
                isLockScreenEnableCase = use_lockscreen && mPlaybackBinder.isPlaying();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            if (isLockScreenEnableCase) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isLockScreenKitkatSelected) {
                    if (isLockScreenKitkatSelected && lastSongMetaIntent != null) {
                        setRemoteControlForLockScreen(lastSongMetaIntent);
                    }
                } else {
                    Intent i = new Intent(PlaybackService.this, LockScreenActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                clearRemoteControlForLockScreen();
            }
        }

    };

    /**
     * Binder returned by onBind. Both remote clients and the service's own receivers and handlers
     * drive playback through it, so its synchronized methods serialize transport changes on the
     * binder object.
     */
    private final IPlaybackService.Stub mPlaybackBinder = new IPlaybackService.Stub(){
		// Callback reigster/unregister
		@Override
		public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
			if (cb != null) mCallbacks.unregister(cb);
		}

		@Override
		public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
			if (cb != null) mCallbacks.register(cb);
		}

		@Override
		public void unregisterAlbumArtCallback( IAlbumArtCallback cb) throws RemoteException {
			if (cb != null) mAlbumArtCallbacks.unregister(cb);
		}

		@Override
		public void registerAlbumArtCallback( IAlbumArtCallback cb) throws RemoteException {
			if (cb != null) mAlbumArtCallbacks.register(cb);
		}

		@Override
		public void albumArtScanRequest() throws RemoteException {
			// Copies every album's art from the media store into MAVEN_IMG as album_id.jpg. It
			// then posts message 153 so the main thread tells album art callbacks that the scan is
			// complete.
			makeDirectory();
			String[] cols = new String[] { "_id", MediaStore.Audio.Albums.ALBUM_ART };
			Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			Cursor ret = MediaUtils.query(PlaybackService.this, uri, cols, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
			// Albums with no art are skipped quietly, because saveAlbumArtImage swallows the open
			// failure.
			while (ret.moveToNext()) {
				String idCount = ret.getString(ret.getColumnIndex(MediaStore.Audio.Albums._ID));
				long album_id = Long.parseLong(idCount);
				saveAlbumArtImage(album_id);
			}
			ret.close();
			mAlbumArtCallbackHandler.sendEmptyMessage(153);
		}

		// Takes audio focus and media-button ownership on every call.
		@Override
		public synchronized void play() {
			requestAudioFocus();
			mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
			if(licenseUser){
				boolean canPlay = true;
				// A player that is not paused has nothing loaded to resume, so the song at
				// mSongIndex is loaded first. A paused player resumes where it stopped. If loading
				// fails, the player is stopped, and the CANNOT_PLAY message posted by playAudio
				// continues the skip logic.
				if (!mMavenPlayer.isPause()) {
					mMavenPlayer.Pause();
					try {
						canPlay = playAudio();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if(!canPlay) mMavenPlayer.Stop();
				}
				// State, notification and broadcast are updated only when the player confirms that
				// it started. A successful start ends any run of unplayable songs.
				if (canPlay && mMavenPlayer.Play()) {
					isPlayBooleanVarForWidget = true;
					// Before HONEYCOMB_MR2 the simple notification is built here. On later
					// versions notifyChange posts the large one through hArtwork.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) setSmallNotifications();

					notifyChange(PLAYSTATE_CHANGED,true);
					canNotPlaySongcount = 0;
				}
			}
		}

		@Override
		public void playIfNotStartedBySystem() {
			// Only the first call while isStartedBySystem is true is swallowed; every later call
			// plays.
			if (isStartedBySystem) isStartedBySystem = false;
			else play();

		}

		@Override
		public synchronized void stop(boolean doFade, boolean doNotify) {
			realStop(doFade ,doNotify);
		}

		@Override
		public synchronized void pause(boolean isForSeeking, boolean survie_notify) {
			// Acts only when the player is neither stopped nor already paused, so repeated pauses
			// broadcast only once.
			if (!mMavenPlayer.isStop() && !mMavenPlayer.isPause()) {
				mMavenPlayer.Pause();

				notifyChange(PLAYSTATE_CHANGED,true);
			}
		}

		@Override
		public synchronized void prev() {
			// setIndexOfNowSong goes through setSongIndex, which sets skipForward to true.
			// skipForward must therefore be set to false afterwards, so an unplayable song during
			// a backward skip keeps moving backward.
			realStop(true,false);
			mSongIndex = setIndexOfNowSong(false);
			skipForward = false;
			play();
		}

		@Override
		public synchronized void next() {
			// Stops the current song, moves the index by play mode and shuffle, reloads the cursor
			// and starts the new song.
			realStop(true,false);
			mSongIndex = setIndexOfNowSong(true);
			play();
		}

		@Override
		public int getNowSong() {
			return mSongIndex;
		}

		@Override
		public boolean isPlaying() {
			// Asks the player directly. The service's own isPlaying instead treats any state other
			// than paused or stopped as playing.
			if (mMavenPlayer.isPlaying()) return true;
			return false;
		}

		@Override
		public boolean isPause() {
			if (mMavenPlayer.isPause()) return true;
			return false;
		}

		@Override
		public void seekTo(int position) {
			mMavenPlayer.seekTo(position);
		}

		@Override
		public float getCurrentPosition() {
			return mMavenPlayer.getCurrentPosition();
		}

		@Override
		public void setPlayMode(int playMode) {
			mPlayMode = playMode;

			// Persists the mode both in SaveModule and in widgetSP so widgets show it, then
			// broadcasts SHUFFLE_AND_REPEAT_CHANGED. onStartCommand reads the SaveModule copy to
			// cycle the mode.
			saveModule.setPlayMode(mPlayMode);
			SharedPreferences widgetSP = getSharedPreferences("widgetSP", MODE_PRIVATE);
			SharedPreferences.Editor edit = widgetSP.edit();
			edit.putInt("playmode", mPlayMode);
			edit.commit();
			sendBroadcast(new Intent(SHUFFLE_AND_REPEAT_CHANGED));
		}

		@Override
		public int getPlayMode() {
			return mPlayMode;
		}

		@Override
		public void setIsShuffle(boolean isOn) {
			// Persists shuffle in the same two places as the play mode. The shuffler's order is
			// not rebuilt here.
			mIsShuffle = isOn;
			saveModule.setIsShuffle(mIsShuffle);
			SharedPreferences widgetSP = getSharedPreferences("widgetSP", MODE_PRIVATE);
			SharedPreferences.Editor edit = widgetSP.edit();
			edit.putBoolean("shuffleMode", mIsShuffle);
			edit.commit();
			sendBroadcast(new Intent(SHUFFLE_AND_REPEAT_CHANGED));
		}

		@Override
		public boolean getIsShuffle() {
			return mIsShuffle;
		}

		@Override
		public void setIndexOfSong(int index){ 
			// Unlike setSongIndex, this does not refresh the shuffler or the cursor, so metadata
			// getters keep reporting the old song until resetCursor runs.
			mSongIndex = index;
		}

		@Override
		public String getAlsongFullLyrics(){
			return mSongPath;
		}

		@Override
		public int getCurrentEffectIndex() throws RemoteException {
			return saveModule.getCurrentEffectIndex();
		}

		/* effect setting*/
		@Override
		public int getXomeDepth() throws RemoteException {
			return MavenEffect.Xome.getDepth();
		}

		// Each effect setter stores the value on the effect's static object and then calls
		// Complete(true); the getters only read. changeEffectInLockscreen relies on this and
		// re-applies an effect by passing the current values back in.
		@Override
		public void setXomeDepth(int depth) throws RemoteException {
			MavenEffect.Xome.setDepth(depth);
			MavenEffect.Xome.Complete(true);
		}

		@Override
		public int getMexDepth() throws RemoteException {
			return MavenEffect.Mex.getDepth();
		}

		@Override
		public int getMexBass() throws RemoteException {
			return MavenEffect.Mex.getBass();
		}

		@Override
		public void setMexDepth(int depth) throws RemoteException {
			MavenEffect.Mex.setDepth(depth);
			MavenEffect.Mex.Complete(true);
		}

		@Override
		public void setMexBass(int bass) throws RemoteException {
			MavenEffect.Mex.setBass(bass);
			MavenEffect.Mex.Complete(true);
		}

		@Override
		public int getLiveDepth() throws RemoteException {
			return MavenEffect.Live.getDepth();
		}

		@Override
		public void setLiveDepth(int depth) throws RemoteException {
			MavenEffect.Live.setDepth(depth);
			MavenEffect.Live.Complete(true);
		}

		@Override
		public int getLiveWide() throws RemoteException {
			return MavenEffect.Live.getWide();
		}

		@Override
		public void setLiveWide(int depth) throws RemoteException {
			MavenEffect.Live.setWide(depth);
			MavenEffect.Live.Complete(true);
		}

		@Override
		public int getXtxDepth() throws RemoteException {
			return MavenEffect.Xtx.getDepth();
		}

		@Override
		public void setXtxDepth(int depth) throws RemoteException {
			MavenEffect.Xtx.setDepth(depth);
			MavenEffect.Xtx.Complete(true);
		}

		@Override
		public int getNormalDepth() throws RemoteException {
			return MavenEffect.Normal.getDepth();
		}

		@Override
		public int getNormalTreble() throws RemoteException {
			return MavenEffect.Normal.getTreble();
		}

		@Override
		public int getNormalBass() throws RemoteException {
			return MavenEffect.Normal.getBass();
		}

		@Override
		public void setNormalDepth(int depth) throws RemoteException {
			MavenEffect.Normal.setDepth(depth);
			MavenEffect.Normal.Complete(true);
		}

		@Override
		public void setNormalTreble(int treble) throws RemoteException {
			MavenEffect.Normal.setTreble(treble);
			MavenEffect.Normal.Complete(true);
		}

		@Override
		public void setNormalBass(int bass) throws RemoteException {
			MavenEffect.Normal.setBass(bass);
			MavenEffect.Normal.Complete(true);
		}

		@Override
		public void setEqProcess() throws RemoteException {
			MavenEffect.Eq.Process();
		}

		@Override
		public boolean hasEQEffect() throws RemoteException {
			return mIsEqualizerOn;
		}

		@Override
		public int getEQIndex() throws RemoteException {
			return MavenEffect.Eq.getParams(0, true);
		}

		@Override
		public void setIsEqSaved(boolean isEqSaved) {
			saveModule.setIsEqSaved(isEqSaved);
		}

		@Override
		public boolean getIsEqSaved() {
			return saveModule.getIsEqSaved();
		}

		@Override
		public int getEqUsersetIndex() throws RemoteException {
			return saveModule.getEqUsersetIndex();
		}

		@Override
		public void setEqUsersetIndex(int eqUsersetIndex) throws RemoteException {
			saveModule.setEqUsersetIndex(eqUsersetIndex);
		}

		@Override
		public int getEqBand(int index) throws RemoteException {
			return MavenEffect.Eq.getParams(index, true);
		}

		@Override
		public void setEQIndex(int index) throws RemoteException {
			MavenEffect.Eq.setParams(index);
			MavenEffect.Eq.Complete(true);
		}

		@Override
		public void setEqualizerBands(int[] _eqParams) {
			// Builds the 10-slot array that Eq.setParams takes. Slot 0 gets the fixed 13 that
			// saveEQEffectPopup also writes, and the nine band values fill slots 1 to 9. The
			// caller's array must hold at least nine entries.
			int[] eqParams = new int[10];
			eqParams[0] = 13;
			for (int i = 1; i <= 9; i++) {
				eqParams[i] = _eqParams[i - 1];
			}
			MavenEffect.Eq.setParams(eqParams);
			MavenEffect.Eq.Complete(true);
		}

        @Override
        public void setEqualizerBand(int index, int y) {
            // Band indexes from callers start at 0, but slot 0 of the EQ parameters is not a band,
            // so the index is shifted by one.
            MavenEffect.Eq.setParams(index + 1, y);
            MavenEffect.Eq.Complete(true);
        }

		@Override
		public void setSerialEqualizerBands(int[] _eqParams) {
			MavenEffect.SerialEq.setParams(_eqParams);			
			MavenEffect.SerialEq.Complete(true);
		}

        @Override
        public void setSerialEqualizerBand(int index, int y) {
            MavenEffect.SerialEq.setParams(index, y);
            MavenEffect.SerialEq.Complete(true);
        }

        @Override
		public int[] getSerialEqParams() {		
			return saveModule.getSerialEqValueParams();			
		}

		@Override
		public void setSerialEQ() {
			// Loads the five stored serial EQ values from SaveModule into a new array and applies
			// them.
			int[] eqParams = new int[5];
			saveModule.getSerialEqParams(eqParams);
			MavenEffect.SerialEq.setParams(eqParams);
			MavenEffect.SerialEq.Complete(true);
		}

		@Override
		public void setEqualizerEnabled(boolean isOn) throws RemoteException {
			// Only a real change does anything. Turning it on reinitialises the effect engine and
			// re-applies the stored EQ parameters; turning it off only clears the flag.
			if (isOn != mIsEqualizerOn) {
				if (isOn) {
					if (!mIsEqualizerOn)
						mavenEffect.MavenInit(); 
					mIsEqualizerOn = true;
					MavenEffect.Eq.setParams(MavenEffect.Eq.getParams(0, true));
					MavenEffect.Eq.Process();
				} else mIsEqualizerOn = false;
			}
		}

		@Override
		public boolean getEqualizerEnabled() throws RemoteException {
			return mIsEqualizerOn;
		}

		@Override
		public void saveEqParamValues() throws RemoteException {
			MavenEffect.Eq.saveParamValues();					
		}

		@Override
		public void saveEQEffectActivity(boolean doSave) {
			// When the change is discarded, the stored parameters are reloaded before Complete, so
			// the live EQ goes back to its saved state.
			if(!doSave) MavenEffect.Eq.setParams(MavenEffect.Eq.getParams(0, true));
			MavenEffect.Eq.Complete(doSave);
		}

		@Override
		public void saveEQEffectPopup(boolean doSave) {
			// When the change is discarded, the current parameters are re-applied with slot 0
			// forced to 13. Complete(true) runs either way.
			if(!doSave) {
				int[] eqParams = MavenEffect.Eq.getParams(true);
				eqParams[0] = 13;
				MavenEffect.Eq.setParams(eqParams);
			}
			MavenEffect.Eq.Complete(true);	
		}

		@Override
		public long getSongId() {
			long id = 0;
			// Returns 0 when the list is empty or the index is past its end.
			if (mSongList.size() > mSongIndex && mSongList.size() > 0) {
				id = mSongList.get(mSongIndex);
			}
			return id;

		}

		@Override
		public int getSongListSize() throws RemoteException {
			return mSongList.size();
		}

		@Override
		public long[] getSongList() {
			int mListSize = mSongList.size();
			// Returns null until a list has been loaded or set. The array returned is the
			// service's own buffer; it is reallocated only when the size changes and is
			// overwritten by the next call.
			if(mSongListTemp == null) return null;
			if(mListSize != mSongListTemp.length)
				mSongListTemp = new long[mListSize];
			mSongList.getArrays(mSongListTemp);
			return mSongListTemp;
		}

		@Override
		public void setSongList(long[] list) {
			// Replaces the queue and persists it. mSongIndex is kept, so callers set the index
			// separately with setSongIndex, which also reloads the cursor.
			mSongListTemp = list;

			mSongList.clear();
			mSongList.addArrays(mSongListTemp);

			mShuffler.initAndRefresh(mSongList.size(), mSongIndex);
			saveModule.setSongList("songList", mSongListTemp);
		}

		@Override
        public long[] getCannotSongListID() {

            // Returns null instead of an empty array when no song has failed.
            long[] mCannotPlayTemp = new long[mCannotPlayListID.size()];
            if(mCannotPlayListID.size() == 0) {
                mCannotPlayTemp = null;
            }else for (int i = 0; i < mCannotPlayListID.size(); i++) {
				mCannotPlayTemp[i] = mCannotPlayListID.get(i);
			}
            return mCannotPlayTemp;
        }

		@Override
		public boolean setSongIndex(int index) {

			// Any direct selection resets the skip direction to forward. prev() depends on setting
			// it back afterwards.
			skipForward = true;

			boolean isChanged = false;
			if(index != mSongIndex) isChanged = true;

			mSongIndex = index;
			mShuffler.initAndRefresh(mSongList.size(),mSongIndex);
			// For an index inside the list, the cursor is queried again and META_CHANGED is
			// broadcast. For an index beyond it, only the broadcast is sent, still with the old
			// cursor.
			if (mSongIndex < mSongList.size()) resetCursorService();
			else notifyChange(PlaybackService.META_CHANGED,false);
			return isChanged;
		}

		@Override
		public int getSongIndex() {
			return mSongIndex;
		}

		@Override
		public String getArtistName() {
			synchronized (this) {
				if (mCursor == null) {
					return null;
				}
				// Each metadata getter rewinds the single-row cursor and reads one column while
				// holding the binder's lock. null or -1 means there is no current song.
				mCursor.moveToFirst();
				return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

			}
		}

		@Override
		public long getArtistId() {
			synchronized (this) {
				if (mCursor == null) {
					return -1;
				}
				mCursor.moveToFirst();
				return mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
			}
		}

		@Override
		public String getAlbumName() {
			synchronized (this) {
				if (mCursor == null) {
					return null;
				}
				mCursor.moveToFirst();
				return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
			}
		}

		@Override
		public long getAlbumId() {
			synchronized (this) {
				if (mCursor == null) {
					return -1;
				}
				mCursor.moveToFirst();
				return mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			}
		}

		@Override
		public String getTrackName() {
			synchronized (this) {
				if (mCursor == null) {
					return null;
				}
				mCursor.moveToFirst();

				String s = null;
				// With a list format other than "TAG Name", the title is the file name with its
				// folder and last extension removed. For example, /sdcard/Music/live.set.mp3 gives
				// live.set.
				if (ListFormat.equals("TAG Name")){
					s = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				}else{
					String FileName = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					s = FileName.substring(FileName.lastIndexOf('/')+1);
					if (s.lastIndexOf('.') >= 0) s = s.substring(0, s.lastIndexOf('.'));
				}
				return s;
			}
		}
		@Override
        public void setListFormat(String name) {
			ListFormat = name;
		}

		@Override
		public int getDuration() {
			// When both values exist, the media store duration wins if it differs from the
			// player's by more than 5000. Example: player 183000, database 190000; the difference
			// is 7000, so 190000 is returned. A stored 0 leaves the player's value.
			int duration = (int)mMavenPlayer.getDuration();
			synchronized (this) {
				if (mCursor == null) {
					return duration;
				}
				mCursor.moveToFirst();

				int d = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

				// prefer the database duration when the player's value differs by more than 5 seconds
				if (d != 0) { 
					if(Math.abs(duration-d) > 5000)
						duration = d;
				}
				return duration;
			}
		}

		@Override
		public void moveQueueItem(int index1, int index2, boolean notify) {
			// Moves the entry at index1 to index2 and shifts the entries between them. Example
			// with [a,b,c,d], moving 1 to 3, gives [a,c,d,b]: a current index of 1 becomes 3, and
			// a current index of 2 or 3 drops by one. Indexes past the end are clamped to the last
			// entry.
			int playListLength = mSongList.size();
			mShuffler.songIndexChange(index1, index2);
			if (index1 >= playListLength) {
				index1 = playListLength - 1;
			}
			if (index2 >= playListLength) {
				index2 = playListLength - 1;
			}
			if (index1 < index2) {
				long tmp = mSongList.get(index1);
				for (int i = index1; i < index2; i++) {
					mSongList.set(i, mSongList.get(i + 1));
				}
				mSongList.set(index2, tmp);
				if (mSongIndex == index1) {
					mSongIndex = index2;
				} else if (mSongIndex >= index1 && mSongIndex <= index2) {
					mSongIndex--;
				}
			} else if (index2 < index1) {
				long tmp = mSongList.get(index1);
				for (int i = index1; i > index2; i--) {
					mSongList.set(i, mSongList.get(i - 1));
				}
				mSongList.set(index2, tmp);
				if (mSongIndex == index1) {
					mSongIndex = index2;
				} else if (mSongIndex >= index2 && mSongIndex <= index1) {
					mSongIndex++;
				}
			}
			// In shuffle mode the current index comes from the shuffler, which was updated with
			// the same move before the list changed.
			mSongIndex = mIsShuffle ? mShuffler.getNowSongIndex() : mSongIndex;
		}

		@Override
		public void addToCurrentPlaylist(long [] list){
			int listLen = list.length;
			// Appends the IDs to the queue and grows the shuffler by the same count, so shuffle
			// order covers the new songs.
			mShuffler.addList(listLen);
			mSongList.addArrays(list);
		}

		@Override
		public synchronized int removeTrack(int which) {
			return removeTracksInternal(which);
		}

		@Override
		public long getNextAlbumId() throws RemoteException {
			synchronized (this) {
				if (mNextCursor == null) {
					return -1;
				}
				mNextCursor.moveToFirst();
				return mNextCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			}
		}

		@Override
		public long getNextSongId() throws RemoteException {
			long id;
			// Returns 0 when the current song is the last one or the list is empty. It does not
			// wrap or consult shuffle.
			if (mSongList.size() <= mSongIndex + 1) {
				id = 0;
			}else
				id = mSongList.get(mSongIndex+1);
			return id;
		}

		@Override
		public String [] getEqUsersetList() throws RemoteException {
			return saveModule.getEqUsersetList();
		}

		@Override
		public void setEqUserset(String name) throws RemoteException {
			// Slot 0 of the live EQ parameters is not a band value, so only slots 1 to 9 are saved
			// under the name.
			int[] eqValueParams = new int[9];
			int[] eqParams = MavenEffect.Eq.getParams(false);
			for (int i = 0; i < eqValueParams.length; i++) {
				eqValueParams[i] = eqParams[i + 1];
			}

			saveModule.setEqUserset(name, eqValueParams);
		}

		@Override
		public int[] getEqUsersetParams(String name) throws RemoteException {
			return saveModule.getEqUserset(name);
		}

		@Override
		public void deleteEqUserset(int eqUsersetIndex) {
			saveModule.deleteEqUserset(eqUsersetIndex);
		}

		@Override
		public void setBalanceStep(int balanceStep) {
			mavenEffect.setBalanceMode(balanceStep);
			saveModule.setBalanceStep(balanceStep);
		}

		@Override
		public int getBalanceStep() {
			return saveModule.getBalanceStep();
		}

		@Override
		public void setSubVolumeStep(int subVolumeStep) {
			mavenEffect.setSubVolumeStep(subVolumeStep);
			saveModule.setSubVolumeStep(subVolumeStep);
		}

		@Override
		public int getSubVolumeStep() {
			return saveModule.getSubVolumeStep();
		}

		@Override
		public String getEffectName() {
			return saveModule.getCurrentEffect();
		}

		@Override
		public void setUseBrightness(boolean useBrightness) throws RemoteException {
			use_brightness = useBrightness;
		}

		@Override
		public void setUseAutoPause(boolean useAutoPause) throws RemoteException {
			use_autopause = useAutoPause;
		}

		@Override
		public void setUseMediaButton(boolean useMediaButton) throws RemoteException {
			use_mediabutton = useMediaButton;
		}

		@Override
		public void setUseFadeout(boolean useFadeout) throws RemoteException {
			use_fadeout = useFadeout;
			mMavenPlayer.setFade(use_fadeout);
		}

        @Override
        public void setUseLockScreen(String useLockScreen) throws RemoteException {
            // On API levels with RemoteControlClient, turning on lock-screen choice 2 while
            // playing takes focus and pushes the last metadata straight away. Any other choice
            // clears the lock-screen controls.
            use_lockscreen = getLockScreenEnabled(useLockScreen);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (use_lockscreen && (use_lockscreen && isLockScreenKitkatSelected)) {
                    if (isPlaying() && lastSongMetaIntent != null) {
                        mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        setRemoteControlForLockScreen(lastSongMetaIntent);
                    }
                } else {
                    clearRemoteControlForLockScreen();
                }
            }
        }

		@Override
		public void changeEffectInLockscreen(boolean isNext) {

			// Steps through effect indexes 1 to 5, treating 0 as 5. Forward uses (i % 5) + 1, so 5
			// becomes 1; backward uses ((i + 3) % 5) + 1, so 1 becomes 5 and 0 becomes 4.
			int effectIndex = saveModule.getCurrentEffectIndex();
			if(effectIndex==0) effectIndex = 5;
			int newEffectIndex;
			if(isNext){
				newEffectIndex = (effectIndex%5)+1;
			} else {
				newEffectIndex = ((effectIndex+3)%5)+1;
			}
			
			// Re-applies the chosen effect by passing its stored parameters back through the
			// setters, whose Complete(true) commits them. The effect index itself is not written
			// here.
			switch (newEffectIndex) {
			case 1:
				
				try {
					setMexDepth(getMexDepth());
					setMexBass(getMexBass());
				}catch (RemoteException e) {}
				break;
			case 2:
				
				try {
					setLiveDepth(getLiveDepth());
				}catch (RemoteException e) {}
				break;
			case 3:
				
				try {
					setXtxDepth(getXtxDepth());
				}catch (RemoteException e) {}
				break;
			case 4:
				
				try {
					setEqProcess();
				}catch (RemoteException e) {}
				break;
			case 5:
				
				try {
					setNormalDepth(getNormalDepth());
					setNormalTreble(getNormalTreble());
					setNormalBass(getNormalBass());
				}catch (RemoteException e) {}
				break;
			default:
				break;
			}
		}

		@Override
		public void setLyricsMode(boolean isLyricsOn) throws RemoteException {
			saveModule.setLyricsMode(isLyricsOn);			
		}

		@Override
		public boolean getLyricsMode() throws RemoteException {
			return saveModule.getLyricsMode();
		}

		@Override
		public void distroyNotify() {
			stopForegroundWithNotify(true);
		}

		@Override
		public void doDestroy() throws RemoteException {
			// Stops and broadcasts only if something is playing, then runs onDestroy directly.
			// onDestroy ends the process.
			PlaybackService.this.callDestroyed  = true;
			if(isPlaying()){
				stop(false,true);
				notifyChange(PLAYSTATE_CHANGED,false);
			}
			PlaybackService.this.onDestroy();
		}

		@Override
		public void resetCursor() {
			resetCursorService();
		}

		@Override
		public void setSpeed(int speed) throws RemoteException {
			setPSC = speed;
			mMavenPlayer.setPSCSpeed(speed);

		}

		@Override
		public void enableSpeedControl(boolean isTimes) throws RemoteException {
			mMavenPlayer.setSpeedControlEnable(isTimes);
		}

		@Override
		public void SpeedControlOnOff(boolean isSpeedOn) throws RemoteException {
			isPSC = isSpeedOn;
			mMavenPlayer.setPSCOnOff(isSpeedOn);
		}

		@Override
		public boolean getSpeedControlOnOff() throws RemoteException {
			return isPSC;
		}

		@Override
		public void setRemoteControl() throws RemoteException {
			// Creates the audio manager and media-button component if they are missing, then
			// registers that component to receive media keys.
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			}
			if (mRemoteControlResponder == null) {
				mRemoteControlResponder = new ComponentName(getPackageName(),com.maven.player3.MediaButtonReceiver.class.getName());
			}
			mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
		}

		@Override
		public void setUseFolderSelect(boolean useFolderSelect) throws RemoteException {
			sendBroadcast(new Intent("CHANGE_FOLDER_SELECT"));
		}

		@Override
		public boolean isNotificationRunning() throws RemoteException {
			return isNotificationRunning;
		}
		@Override
        public String getSongPath() throws RemoteException {
		    return mSongPath;
		}

	};

	/**
	 * Posts notification rebuilding to the thread that owns this handler. notifyChange and the
	 * headset receiver send it empty messages.
	 */
	private Handler hArtwork = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setLargeNotification();
		}
	};

	/**
	 * Every message opens and closes one callback broadcast. beginBroadcast and finishBroadcast
	 * must stay paired even for cases that do not use the callbacks.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int N = mCallbacks.beginBroadcast();
			switch (msg.what) {

			case NEXT_PLAYING: // next player on playlist
				try {
					realStop(true,false);
					
					// Play mode 1 keeps the same index, so a completion replays the song. Other
					// modes advance through setIndexOfNowSong.
					if(mPlayMode != 1) mSongIndex = setIndexOfNowSong(true);
					mPlaybackBinder.play();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;

			case 1:
			case SLEEP_PLAYING: // refresh screens, also after the sleep timer paused the player
				// The skip direction goes back to forward after every screen refresh.
				skipForward = true;
				for (int i = 0; i < N; i++) {
					try {
						mCallbacks.getBroadcastItem(i).setScreen(); 
					} catch (RemoteException e) {
					}
				}
				break;
			case CANNOT_PLAY:
				for (int i = 0; i < N; i++) {
					try {
						mCallbacks.getBroadcastItem(i).cannotPlay(errorNum);
					}catch (RemoteException e) {
					}
				}
				// Records the failed song, moves in the direction of skipForward and tries the
				// next one. With three songs that all fail, the third failure makes the count
				// equal 3, so playback stops and the count resets instead of looping forever.
				if (mSongList.size()>0){
	 				long id = mSongList.get(mSongIndex);
	 				mCannotPlayListID.add(id);

	                mSongIndex = setIndexOfNowSong(skipForward);
	                canNotPlaySongcount++;

	                // The count resets only on a successful play or when it reaches the list size.
	                if(canNotPlaySongcount == mSongList.size()){
	                    try {
	                        mPlaybackBinder.stop(true, true);
	                        canNotPlaySongcount = 0;
	                    } catch (RemoteException e) {
	                        e.printStackTrace();
	                    }
	                } else{
	                    try {
	                        mPlaybackBinder.play();
	                    } catch (RemoteException e) {
	                    }
	                }

				} else {

					Toast.makeText(PlaybackService.this, "not playable on the NowPlayList", Toast.LENGTH_SHORT).show();

				}

				break;

			case EARPHONE_OFF: // update layout when earphone off
				for ( int i = 0; i < N; i++ ) {
					try {
						mCallbacks.getBroadcastItem(i).earphoneChange(false);
					} catch (RemoteException e) {
					}
				}
				break;
			case NOTIFY:
				notifyChange((String) msg.obj,false);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
			mCallbacks.finishBroadcast();
		}
	};
	
	/**
	 * Delivers the album art scan result on this handler's thread. A failing callback ends the
	 * loop, so later callbacks in that round are not told.
	 */
	private final Handler mAlbumArtCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int N = mAlbumArtCallbacks.beginBroadcast();
			switch (msg.what) {
			case 153:
				for (int i = 0; i < N; i++) {
					try {
						mAlbumArtCallbacks.getBroadcastItem(i).scanComplete();
					} catch (RemoteException e) {
						e.printStackTrace();
						break;
					}
				}
			}
			mAlbumArtCallbacks.finishBroadcast();
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		mStartId = startId;
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which comes from a sticky restart, keeps START_STICKY. An intent with no
		// recognised action or command sets isElse, which returns START_NOT_STICKY.
		int result = START_STICKY;
		// Any start through startService clears this, so playIfNotStartedBySystem will play on its
		// first call.
		isStartedBySystem = false;

		if (intent != null) {

			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");

            boolean isElse = false;
            try {
				if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
					mPlaybackBinder.next();

				} else if (CMDPREVIOUS.equals(cmd) || PREV_ACTION.equals(action)) {
					mPlaybackBinder.prev();

				} else if (NOTIFICATION_CTRL_CANCEL.equals(action)) {
					// The cancel button stops playback, broadcasts the state and drops the
					// foreground notification together with the flag that tracks it.
					if (mPlaybackBinder.isPlaying()) mPlaybackBinder.stop(true, true);
					notifyChange(PLAYSTATE_CHANGED, false);
					stopForegroundWithNotify(true);

				} else if (CMDTOGGLEPAUSE.equals(cmd) || TOGGLEPAUSE_ACTION.equals(action)) {
					if (mPlaybackBinder.isPlaying()) {
						mPlaybackBinder.pause(false, false);

					} else {
						mPlaybackBinder.play();
					}
				} else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
					mPlaybackBinder.pause(false, false);

				} else if (CMDSTOP.equals(cmd)) {
					mPlaybackBinder.stop(true, true);

				} else if (SLEEP_ACTION.equals(action)) {
					// The sleep timer stops playback and refreshes bound clients through message
					// 1.
					mPlaybackBinder.stop(true, true);
					mHandler.sendEmptyMessage(1);

				} else if (PLAYMODE_ACTION.equals(action)) {
					int playMode = saveModule.getPlayMode();
					// The increment comes before the modulo, so the mode cycles 0, 1, 2, 3, 0. A
					// stored 3 becomes 0.
					mPlaybackBinder.setPlayMode(++playMode % 4);

				} else if (SHUFFLEMODE_ACTION.equals(action)) {
					boolean isShuffle = saveModule.getIsShuffle();
					mPlaybackBinder.setIsShuffle(!isShuffle);

				} else if (LICENSE_FAIL.equals(action)) {
					mPlaybackBinder.pause(false, false);
					licenseUser = false;

				} else if (SERVICECMD.equals(action)) {
					notify_able = true;
					notifyChange(PLAYSTATE_CHANGED, false);

				} else if ("com.maven.player3.startwidget4x1".equals(action)) {
					Intent i1 = new Intent();
					i1.setClass(PlaybackService.this, VolumeEffectActivity.class);
					i1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i1);

				} else if (WIDGET_ACTION.equals(action)) {
					// A widget intent without a "what" extra would fail here. An unknown value
					// leaves the intent without a target class.
					String what = intent.getExtras().getString("what");
					Intent i1 = new Intent();

					if (what.equals(WIDGET_ACTION_BACK_CHANGE)) {
						i1.setClass(PlaybackService.this, WidgetBGSettingActivity.class);
					} else if (what.equals(WIDGET_ACTION_EFFECT_CHANGE)) {
						i1.setClass(PlaybackService.this, EffectHotkeyActivity.class);
					}

					i1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i1);

				} else {
					isElse = true;
				}
			} catch (RemoteException e) {
			}

            if (isElse) {
				result = START_NOT_STICKY;
			}

		}
		return result;
	}

	@Override
	public void onCreate() {
		// Set-up order matters: preferences and SaveModule come first because the player, effects,
		// queue and lock-screen choice all read from them. The receivers and the phone listener
		// are registered last, once the binder's state is ready.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		mResources = getResources();

		WindowManager mWindowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowMgr.getDefaultDisplay();
		deviceWidth = mDisplay.getWidth();
		deviceHeight = mDisplay.getHeight();

		// Pixel size of the notification album art, taken from the resource dimension.
		notification_album_size  = (int) mResources.getDimension(R.dimen.notification_album_size);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ListFormat = sp.getString("list_select", "TAG Name");
		spPSC = sp.getInt("speed", 5);


		/*AudioManager*/
		mAudioManager.registerMediaButtonEventReceiver(new ComponentName(this, com.maven.player3.MediaButtonReceiver.class));

		/*NotificationManager*/
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		/*SaveModule contain all possible data*/  
		saveModule = new SaveModule(getSharedPreferences("SaveModule", MODE_PRIVATE));

		/*lockscreen, autopause, mediabutton, fadeout list preference*/
		settingPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Autopause, media buttons and fadeout default to on. Lock-screen choice "2" is the
		// default, and getLockScreenEnabled turns it into the enabled flag and the KitKat choice.
		use_autopause = settingPref.getBoolean("use_autopause", true);
		use_mediabutton = settingPref.getBoolean("use_mediabutton", true);
		use_fadeout = settingPref.getBoolean("use_fadeout", true);
		use_lockscreen = getLockScreenEnabled(settingPref.getString("use_lockscreen_S", "2"));

		/*broadcast receive - headset control*/
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(SERVICECMD);
		commandFilter.addAction(TOGGLEPAUSE_ACTION);
		commandFilter.addAction(PAUSE_ACTION);
		commandFilter.addAction(NEXT_ACTION);
		commandFilter.addAction(PREV_ACTION);

		commandFilter.addAction(PLAYMODE_ACTION);
		commandFilter.addAction(SHUFFLEMODE_ACTION);
		commandFilter.addAction(LICENSE_FAIL);
		// Registered on the service context, so onDestroy must unregister it.
		registerReceiver(mIntentReceiver, commandFilter);

		/*maven player - effect init & set*/
		mavenEffect = new MavenEffect();
		mMavenPlayer = new MavenMediaPlayer(mavenEffect);
		mMavenPlayer.setFade(use_fadeout);
		// Turns player states into mHandler messages so that queue changes run on the handler's
		// thread: -1 is an error, 1 a screen refresh, 2 a completion and 4 a reload.
		mMavenPlayer.setOnStateListener(new MavenInterface.OnStateListener() {
			@Override
			public void onState(int msg) {

				switch (msg) {

				case -1: // error
					mHandler.sendEmptyMessage(CANNOT_PLAY);
					break;
				case 1: // refresh screens
					mHandler.sendEmptyMessage(1);
					break;
				case 2: // completion

					// A completion always continues forward, even after a backward skip.
					skipForward = true;
					// Play mode 0 stops after each song. Mode 3 plays through the list once. Every
					// other mode posts NEXT_PLAYING, and that handler decides whether mode 1
					// repeats.
					if ( mPlayMode == 0 ) { 											// none Mode
						mHandler.obtainMessage(NOTIFY, "com.maven.player3.stopplaying").sendToTarget();
					}else if(mPlayMode == 3){
						// With shuffle in mode 3, shuffleCount counts completions. With five
						// songs, playback stops at the fifth completion and the count resets.
						if(mIsShuffle){
							int size = mSongList.size();
							if( size > ++shuffleCount){
								mHandler.sendEmptyMessage(NEXT_PLAYING);
							}else{
								mHandler.obtainMessage(NOTIFY, "com.maven.player3.stopplaying").sendToTarget();
								shuffleCount = 0;
							}
						}else{
							// Without shuffle, mode 3 stops after the last index instead of
							// wrapping.
							if ( mSongList.size()-1 == mSongIndex)	// didn't repeat when it is last song in the list
								mHandler.obtainMessage(NOTIFY, "com.maven.player3.stopplaying").sendToTarget();
							else
								mHandler.sendEmptyMessage(NEXT_PLAYING);
						}
					}else {																// All Mode && Single Mode
						mHandler.sendEmptyMessage(NEXT_PLAYING);
					}
					Message msgComplete = new Message();
					msgComplete.what = NOTIFY;
					msgComplete.obj = META_CHANGED;
					break;
				case 4: // reload
					Message msgReload = new Message();
					msgReload.what = NOTIFY;
					msgReload.obj = META_CHANGED;
					mHandler.sendMessage(msgReload);
					break;
				}
			}
		});

		// The effect engine is initialised from SaveModule before the active effect is processed
		// below.
		mavenEffect.MavenInit(saveModule);
		mavenEffect.setSubVolumeStep(saveModule.getSubVolumeStep());
		mavenEffect.setBalanceMode(saveModule.getBalanceStep());

		/* apply the current effect*/
		int currentEffectIndex = saveModule.getCurrentEffectIndex();
		// Effect indexes 0 to 3 also process the serial EQ. Index 4 reloads and processes the main
		// EQ. Index 5 runs Normal alone.
		switch (currentEffectIndex) {
		case 0: 
			MavenEffect.Xome.Process();
			MavenEffect.SerialEq.Process();
			break;
		case 1: 
			MavenEffect.Mex.Process();
			MavenEffect.SerialEq.Process();
			break;
		case 2: 
			MavenEffect.Live.Process();
			MavenEffect.SerialEq.Process();
			break;
		case 3: 
			MavenEffect.Xtx.Process();
			MavenEffect.SerialEq.Process();
			break;
		case 4: 
			MavenEffect.Eq.setParams(MavenEffect.Eq.getParams(0, true));
			MavenEffect.Eq.Process();
			break;
		case 5: 
			MavenEffect.Normal.Process();
			break;
		}

		/* restore the saved equalizer state */
		try {
			// Runs through the binder so the enable logic, including the MavenInit call, is
			// shared. mIsEqualizerOn starts false, so a saved true re-initialises the effect.
			mPlaybackBinder.setEqualizerEnabled(saveModule.getIsEqualizerOn());		
		}
		catch (RemoteException e) {
		}

		/*with data from db atfer update the song list*/
		mSongListTemp = saveModule.getSongList("songList");
		// A saved queue is preferred. The whole media library is used only when nothing has been
		// saved yet.
		if(mSongListTemp==null)
			mSongListTemp = MediaUtils.getAllSongs(this);

		if(mSongListTemp!=null){
			mSongList.clear();
			mSongList.addArrays(mSongListTemp);
		}

		mSongIndex = saveModule.getSongIndex();
		int mSongListSize = mSongList.size();

		if(mSongListSize != 0) { 	
			// Keeps the restored index inside the list. Example: a saved index of 12 with 10 songs
			// becomes 9. The cursor is opened only when the list is not empty.
			if ( mSongIndex >=  mSongListSize ) {  // when list number changed wrongly
				mSongIndex =  mSongListSize - 1;
			}
			if ( mSongIndex < 0 ) {
				mSongIndex = 0;
			}
			mCursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					songQuery, MediaStore.Audio.Media._ID+"="+mSongList.get(mSongIndex),
					null, null);	
		}


		// The shuffler is set up from the clamped index before play mode and shuffle are restored.
		mShuffler.initAndRefresh(mSongList.size(), mSongIndex);

		mPlayMode = saveModule.getPlayMode();
		mIsShuffle = saveModule.getIsShuffle();

		/*Headset Init*/
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_HEADSET_PLUG);
		f.addAction(BLUETOOTH_HEADSET_ACTION);
		f.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
		// Registered on the application context, so onDestroy does not unregister it with the
		// service context.
		f.setPriority(Integer.MAX_VALUE);
		getApplicationContext().registerReceiver(headSetConnectReceiver,f);

		/*broadcast receiver - headset control*/
		IntentFilter f2 = new IntentFilter();
		f2.addAction(Intent.ACTION_MEDIA_BUTTON);
		f2.setPriority(Integer.MAX_VALUE);
		registerReceiver(mediaButtonReceiver,f2);

		//SD Card mount and unmount listener
		IntentFilter MountFilter = new IntentFilter();
		MountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		registerReceiver(MountReceiver, MountFilter);

		/*Set Phone Listener*/
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Call state changes reach phoneStateListener until onDestroy sets LISTEN_NONE.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Also builds the RemoteControlClient, which setLockScreen and notifyChange need on API
		// levels after JELLY_BEAN_MR2.
		setAudioManager();

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created with the class name as tag. Reference counting is off, so the single release in
		// onDestroy frees it.
		sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		sWakeLock.setReferenceCounted(false);

		File lyricPath = new File(DEFAULT_FOLDERPATH);
		if(!lyricPath.isDirectory()) lyricPath.mkdirs();

	}

	/**
	 * Maps the stored choice: "0" disables the lock screen, "1" enables LockScreenActivity and "2"
	 * enables the RemoteControlClient display. Other numbers leave the KitKat choice as it was and
	 * return true; text that is not a number makes parseInt throw.
	 */
	private boolean getLockScreenEnabled(String useLockScreen) {
		int selectedItem = Integer.parseInt(useLockScreen);
		boolean isLockScreenEnabled = true;
		switch (selectedItem) {
		case 0:
			isLockScreenEnabled = false;
			break;
		case 1:
			isLockScreenKitkatSelected = false;
			break;
		case 2:
			isLockScreenKitkatSelected = true;
			break;
		}
		return isLockScreenEnabled;
	}

	/**
	 * Requests permanent music focus, so a later loss makes the focus listener pause playback.
	 */
	private void requestAudioFocus() {
		if( mAudioManager != null ) {
			if(audioFocusChangeListener != null) 
				mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mPlaybackBinder;
	}



	@Override
	public void onDestroy() {
		// Clears the notification, focus, remote control client, receivers, the phone listener,
		// callbacks and the cursor before ending the process.
		if ( isNotificationRunning ) stopForegroundWithNotify(true);
		mAudioManager.abandonAudioFocus(audioFocusChangeListener);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
			mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);

		if ( sWakeLock != null ) sWakeLock.release();
		unregisterReceiver(mIntentReceiver);
		unregisterReceiver(mediaButtonReceiver);
		unregisterReceiver(MountReceiver);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		mCallbacks.kill();
		if (mCursor != null) { mCursor.close(); mCursor = null; }
		// kill the remote and main processes
		ActivityManager aManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Restarts both the ":remote" process and the main package, then exits the VM, so the
		// super call after it is reached only if exit returns.
		aManager.restartPackage(getPackageName() + ":remote");
		aManager.restartPackage(getPackageName());
		System.exit(0);
		super.onDestroy();
	}

	/**
	 * Closes the old cursor and opens a single-row query for the ID at mSongIndex, then broadcasts
	 * META_CHANGED. The index must be inside mSongList, or get will fail.
	 */
	private synchronized void resetCursorService(){
		if (mCursor != null) mCursor.close();
		mCursor = MediaUtils.query(this,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				songQuery, MediaStore.Audio.Media._ID+"="+mSongList.get(mSongIndex),
				null, null);
		mCursor.moveToFirst();
		notifyChange(META_CHANGED,false);
	}

	private synchronized boolean playAudio() throws RemoteException {
		boolean result = false;

		// An empty queue returns false without posting CANNOT_PLAY, so play() only stops the
		// player.
		if ( mSongList.size() > 0 ) {
			if (mCursor != null) mCursor.close();
			mCursor = MediaUtils.query(this,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					songQuery, MediaStore.Audio.Media._ID+"="+mSongList.get(mSongIndex),
					null, null);
						
			mCursor.moveToFirst();

			mSongPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

			int retSetDataSource = mMavenPlayer.setDataSource(mSongPath);

			// The first song uses the stored speed preference scaled by spPSC * 10 - 50, so the
			// default 5 gives 0 and 7 gives 20. Later songs reuse the last value given to
			// setSpeed.
			if (firstPCSset) {
				mMavenPlayer.initSpeed(spPSC * 10 - 50);
				firstPCSset = false;
			} else {
				mMavenPlayer.initSpeed(setPSC);
			}

			// A result of 0 means the source loaded; the index is then saved so a restart resumes
			// here. Every other result posts CANNOT_PLAY, except a -2 on an mp3 whose retry
			// succeeds.
			switch (retSetDataSource) {
			case 0: // initialized
				saveModule.setSongIndex(mSongIndex);
				result = true;
				break;
			case -2: // cannot play: mp3 files are retried after rewriting their tags

				// The extension is the text after the last dot, compared without case, so only mp3
				// files get the tag rewrite retry.
				String ext=mSongPath.substring(mSongPath.lastIndexOf('.')+1,mSongPath.length());

				if (ext.toLowerCase().equals("mp3")) {
					File file = new File(mSongPath);
					try {
						audioFile = AudioFileIO.read(file);
						tag = audioFile.getTag();

						// Reads the file's tags with jaudiotagger and writes them back, then loads
						// the source again. Any jaudiotagger failure falls through to the
						// CANNOT_PLAY below.
						AudioFileIO.write(audioFile);
						retSetDataSource = mMavenPlayer.setDataSource(mSongPath);
						if(retSetDataSource==0){ 
							result = true; saveModule.setSongIndex(mSongIndex);
						}else mHandler.sendEmptyMessage(CANNOT_PLAY); // Cannot Play
						break;
					} catch (CannotReadException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (TagException e) {
						e.printStackTrace();
					} catch (ReadOnlyFileException e) {
						e.printStackTrace();
					} catch (InvalidAudioFrameException e) {
						e.printStackTrace();
					} catch (CannotWriteException e) {
						e.printStackTrace();
					}

				}
				mHandler.sendEmptyMessage(CANNOT_PLAY); // Cannot Play
				break;

			default:
				mHandler.sendEmptyMessage(CANNOT_PLAY); // Cannot Play				
				result = false;
				break;
			}

		}

		return result;
	}

	/**
	 * Collects the current metadata through the binder, broadcasts it under the given action, and
	 * saves a copy in widgetSP when a song cursor exists.
	 */
	private synchronized void notifyChange(String what, boolean setNotification) {
		// On HONEYCOMB_MR2 and later, the large notification is rebuilt only when the caller asks.
		// Handler-driven NOTIFY messages pass false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && setNotification){

			hArtwork.sendEmptyMessage(0);
		}

        Intent i = new Intent(what);

        try {
        	Long id = mPlaybackBinder.getSongId();
        	String artist = mPlaybackBinder.getArtistName();
        	String album = mPlaybackBinder.getAlbumName();
        	String track = mPlaybackBinder.getTrackName();
        	boolean playing = mPlaybackBinder.isPlaying();
            boolean isPlaying = isPlaying();
            Uri albumart = getAlbumArtUri();
            
        	int playmode = getPlayMode();
        	
        	boolean shuffleMode = getShuffleMode();

        	i.putExtra("id", id); 						// SongId
        	i.putExtra("artist", artist); 				// ArtistName
        	i.putExtra("album", album); 				// AlbumName
        	i.putExtra("track", track); 				// Title
        	i.putExtra("playing", playing);
            i.putExtra("isPlaying", isPlaying);
            i.putExtra("albumart", albumart);
			i.putExtra("playmode", playmode);
			i.putExtra("shuffleMode", shuffleMode);

        	// Widget preferences need the album id from the cursor, so nothing is written when no
        	// song is selected.
        	if(mCursor!=null){
        		long albumId = mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));
        		SharedPreferences widgetSP = getSharedPreferences("widgetSP",  MODE_PRIVATE);
        		SharedPreferences.Editor edit = widgetSP.edit();

        		edit.putString("path", mSongPath);
        		edit.putLong("id", id);
        		edit.putString("artist", artist);
        		edit.putString("album", album);
        		edit.putString("track", track);
        		edit.putBoolean("playing", isPlaying());
        		edit.putBoolean("isPlaying", false);
        		edit.putBoolean("init", isInitialized());
        		edit.putLong("albumId", albumId);
        		i.putExtra("albumId", albumId);
        		edit.putInt("playmode", playmode);
        		edit.putBoolean("shuffleMode", shuffleMode);

        		edit.commit();
        	}
        	
        	// Kept so the lock-screen display can be rebuilt on screen-off without waiting for the
        	// next change.
        	lastSongMetaIntent = i;
        	// Pushes metadata straight to RemoteControlClient only under lock-screen choice 2,
        	// when the device is locked or the screen is off, on API levels after JELLY_BEAN_MR2.
        	if(use_lockscreen && isLockScreenKitkatSelected && (mKeyguardManager.inKeyguardRestrictedInputMode() || !mPowerManager.isScreenOn()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
         setRemoteControlForLockScreen(i);
        	}
			sendBroadcast(i);
		} catch (RemoteException e) {}
    }
	
	private void setRemoteControlForLockScreen(Intent intent) {

		MusicMetaData mmd = new MusicMetaData(intent);         
		RemoteControlClient.MetadataEditor metaEdit = mRemoteControlClient.editMetadata(true);
		metaEdit.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mmd.title);
		metaEdit.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mmd.artist);
		metaEdit.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mmd.album);

		int state;

		if(mmd.isPlaying) state = RemoteControlClient.PLAYSTATE_PLAYING;
		else state = RemoteControlClient.PLAYSTATE_PAUSED;

		mRemoteControlClient.setPlaybackState(state);

		// Title, artist, album and state are set here. The artwork is added and the edit applied
		// later on RemoteAlbumThread, because loading the bitmap may be slow.
		remoteAlbumThread = new RemoteAlbumThread(mmd, metaEdit);
	}
	
	/**
     * clearRemoteControlResource!!
     */

    private void clearRemoteControlForLockScreen() {
        // Empties the lock-screen metadata, reports the stopped state and gives up audio focus. It
        // needs the RemoteControlClient created by setAudioManager.
        RemoteControlClient.MetadataEditor metaEdit = mRemoteControlClient.editMetadata(true);
        metaEdit.clear();
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        metaEdit.apply();
        mAudioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    
    /**
     * Returns null when no package has that name; callers fall back to this app's own resources.
     */
    private Resources getSkinPackageResources(String skinName) {
		Context skinContext;
		Resources mResources = null;
		try {
			skinContext = createPackageContext(skinName, Context.CONTEXT_IGNORE_SECURITY);
			mResources = skinContext.getResources();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mResources;
	}
    
	/**
	 * Loads lock-screen artwork off the main thread and applies the metadata edit that
	 * setRemoteControlForLockScreen began. The constructor starts it immediately.
	 */
	class RemoteAlbumThread extends Thread {
        private MusicMetaData mmd;
        private RemoteControlClient.MetadataEditor metaEdit;
        private Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        private Canvas canvas = new Canvas(bitmap);
        private SharedPreferences sp_remote;

        RemoteAlbumThread(MusicMetaData mmd, RemoteControlClient.MetadataEditor metaEdit) {
            this.mmd = mmd;
            this.metaEdit = metaEdit;
            // Runs at minimum priority so decoding artwork does not compete with playback.
            setPriority(Thread.MIN_PRIORITY);
            sp_remote = getSharedPreferences("sp_remoteControl", MODE_MULTI_PROCESS);
            start();
        }

        @Override
        public void run() {
			// Artwork is requested at the screen size. When the album has none, a fallback image
			// is chosen below.
			Bitmap bm = MediaUtils.getArtwork(PlaybackService.this, mmd.albumId, deviceWidth, deviceHeight);
			SharedPreferences sp_remote = PlaybackService.this.getSharedPreferences("sp_remoteControl", MODE_MULTI_PROCESS);
			String skinPackageName = sp_remote.getString("skin_select", getPackageName());
			if(bm==null) {
				boolean isOtherSkinDefaultImageApplyCase = false;
				// In IS_PRO builds with a skin other than this app, the skin's albumart_mp_unknown
				// drawable is used when it exists. Otherwise this app's own image is used.
				if (com.maven.etc.BuildConfig.IS_PRO && !skinPackageName.equals(getPackageName())) {
					Resources mResources = getSkinPackageResources(skinPackageName);
					if (mResources != null) {
						int drawableId = mResources.getIdentifier("albumart_mp_unknown", "drawable", skinPackageName);
						if (drawableId != 0) {
							isOtherSkinDefaultImageApplyCase = true;
							Drawable d = mResources.getDrawable(drawableId);
							bm = drawableToBitmap(d);
						}
					}
				}
				if (!isOtherSkinDefaultImageApplyCase) {// apply default skin
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.albumart_mp_unknown);
				}
				// Only the fallback image is scaled, to the screen size minus 100 on each side; a
				// 720 by 1280 screen gives 620 by 1180.
				bm = Bitmap.createScaledBitmap(bm, deviceWidth - 100, deviceHeight - 100, false);
			}
			metaEdit.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bm);
			metaEdit.apply();
		}
    }

	/**
	 * Returns the drawable's own bitmap when it has one. Otherwise it draws the drawable at its
	 * intrinsic size onto a new ARGB bitmap.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}
	
    /**
     * Registers the media-button component, takes music focus and, after JELLY_BEAN_MR2, creates
     * the RemoteControlClient that the lock-screen methods need, with all transport keys enabled.
     */
    private void setAudioManager() {
	mRemoteControlResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
	mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
	mAudioManager.requestAudioFocus(audioFocusChangeListener,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mRemoteControlResponder);
				// Lock-screen transport keys arrive as this broadcast at the media button
				// component.
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
			mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
			mAudioManager.registerRemoteControlClient(mRemoteControlClient);
			mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);  
		}
    }
    
    /**
     * Computes the next or previous index and applies it through setSongIndex, which refreshes the
     * shuffler and cursor and sets skipForward to true. The new index is returned too.
     */
    private int setIndexOfNowSong(boolean isNext){
        int tempSongIndex = mSongIndex;
        int numOfSongs = mSongList.size();
        if(isNext){
            if(!mIsShuffle){
                tempSongIndex++;
                // Without shuffle, a forward step wraps from the last song to 0 in every mode.
                // Example: with 4 songs, index 3 becomes 0. Modes 1 and 2 use the modulo, which
                // also guards an empty list.
                switch(mPlayMode){
                case 0:
                    if(tempSongIndex==numOfSongs) tempSongIndex = 0;
                    break;
                case 1:
                case 2:
                    if(numOfSongs!=0) tempSongIndex = tempSongIndex%numOfSongs;
                    break;
                case 3:
                    if(tempSongIndex==numOfSongs) tempSongIndex = 0;
                    break;
                }
            } else {
                // With shuffle and more than one song, the shuffler supplies the next index. With
                // one song or none, the incremented value is kept as it is.
                if(numOfSongs>1) tempSongIndex = mShuffler.getNextSongIndex();
            }
        } else {
            if(!mIsShuffle){
                tempSongIndex--;
                switch(mPlayMode){
                case 0:
                    if(tempSongIndex==-1) tempSongIndex = 0;
                    break;
                case 1:
                case 2:
                    // Backward in modes 1 and 2 wraps from the first song to the last. Example:
                    // with 4 songs, index 0 becomes 3. Modes 0 and 3 stay at 0.
                    if(tempSongIndex==-1) tempSongIndex = tempSongIndex + numOfSongs;
                    else tempSongIndex = tempSongIndex%numOfSongs;
                    break;
                case 3:
                    if(tempSongIndex==-1) tempSongIndex = 0;
                    break;
                }
            } else {
                if(numOfSongs>1) tempSongIndex = mShuffler.getPreSongIndex();
            }
        }
        
        try {
            // setSongIndex reloads the cursor for in-range indexes and broadcasts META_CHANGED
            // before playback starts.
            mPlaybackBinder.setSongIndex(tempSongIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return tempSongIndex;
    }

	/**
	 * Removes one queue entry under the list's lock and keeps mSongIndex on the same song. Example
	 * with [a,b,c,d] and current index 2: removing index 1 makes the index 1, still c. Removing
	 * index 2 leaves index 2, which is now d.
	 */
	private int removeTracksInternal(int index) {
		synchronized (mSongList) {
			// The shuffler is updated before the list so its current index can replace mSongIndex
			// in shuffle mode.
			mShuffler.deleteSongIndices(index);
			boolean gotonext = false; 
			if (mSongIndex == index) {
				mSongIndex = index;
				gotonext = true;
			} else if (index < mSongIndex) {
				mSongIndex--;
			}

			mSongIndex = mIsShuffle ? mShuffler.getNowSongIndex() : mSongIndex;

			mSongList.remove(index);

			int playListLen = mSongList.size();

			// An empty queue stops playback, sets the index to -1 and closes the cursor, so
			// metadata getters then return null.
			if (gotonext) {
				if (playListLen == 0) {

					try {
						mPlaybackBinder.stop(true, false);
					} catch (RemoteException e) {
					}
					mSongIndex = -1;
					if (mCursor != null) {
						mCursor.close();
						mCursor = null;
					}
				} else {
					// Removing the current last song wraps the index to 0. Playback is stopped
					// only if it was running; the new song is not started here.
					if ( playListLen <= mSongIndex ) {
						mSongIndex = 0;
					}
					try {
						boolean wasPlaying = mPlaybackBinder.isPlaying();
						if (wasPlaying) {
							mPlaybackBinder.stop(true,true);
						}
					} catch (RemoteException e) {
					}

				}
			}

			return 1;
		}
	}

	/**
	 * Service-side copies of the binder's getters, used when building notifications. They read
	 * mCursor while holding the service's lock instead of the binder's.
	 */
	public String getTrackName() {
		synchronized (this) {
			if (mCursor == null) {
				return null;
			}
			mCursor.moveToFirst();

			String s = null;
			if (ListFormat.equals("TAG Name")){
				s = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			}else{
				String FileName = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				s = FileName.substring(FileName.lastIndexOf('/')+1);
				if (s.lastIndexOf('.') >= 0) s = s.substring(0, s.lastIndexOf('.'));
			}
			return s;
		}
	}

	public String getArtistName() {
		synchronized (this) {
			if (mCursor == null) {
				return null;
			}
			mCursor.moveToFirst();
			return mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
		}
	}

	public Bitmap getAlbumArt() {
		Bitmap bm = null;
		long lID;
		long lAlbumID;
		synchronized (this) {
			if (mCursor == null) {
				return bm;
			}
			mCursor.moveToFirst();
			lID = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			lAlbumID = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)); 
		}
		// The IDs are read under the lock, but the artwork lookup runs outside it, so a slow load
		// does not block other cursor readers.
		if ( lID != -1 && lAlbumID != -1 ) {

			bm = MediaUtils.getArtwork(this, lID, lAlbumID, false, false);

		}
		return bm;
	}
	
	public long getAlbumId() {
		synchronized (this) {
			if (mCursor == null) {
				return -1;
			}
			mCursor.moveToFirst();
			return mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
		}
	}
	
	/**
	 * Builds the album art URI from the current row's album id; it is sent as the albumart
	 * broadcast extra.
	 */
	public Uri getAlbumArtUri() {
		synchronized (this) {
			if (mCursor == null) {
				return null;
			}
			mCursor.moveToFirst();
			long album_id = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			return uri;
		}
	}

	/**
	 * Any player state other than paused or stopped counts as playing, so a completed song still
	 * reads as playing.
	 */
	public boolean isPlaying() {
		if (mMavenPlayer.isPause() || mMavenPlayer.isStop()) return false;
		return true;
	}

	public boolean isInitialized(){
		return isPlayBooleanVarForWidget;
	}

	public String getEffectName() {
		String effectName = "Effect";
		try {
			effectName = mPlaybackBinder.getEffectName();
		} catch (RemoteException e) {
		}
		return effectName;
	}
	
	public int getPlayMode(){
		return mPlayMode;
	}
	
	public boolean getShuffleMode(){
		return mIsShuffle;
	}

	/**
	 * Creates MAVEN_IMG at the storage root if it is missing; albumArtScanRequest needs it before
	 * writing files.
	 */
	public void makeDirectory(){
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		File MavenDir = new File(sdcardPath + "/MAVEN_IMG");
		if (!MavenDir.isDirectory()) MavenDir.mkdir();
	}

	/**
	 * Copies one album's image from the media store into MAVEN_IMG/album_id.jpg. Any failure, such
	 * as an album without art, is ignored, and both streams are closed in finally.
	 */
	public void saveAlbumArtImage(long album_id){
		ContentResolver res = getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		if(uri!=null){
			InputStream in = null;
			FileOutputStream out = null;
			try {
				byte[] buffer = new byte[1024];
				in = res.openInputStream(uri);
				out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/MAVEN_IMG/" + album_id+".jpg");
				// Copies in 1024-byte chunks until read returns -1.
				while(true){
					int readcount = in.read(buffer);
					if(readcount == -1) break;
					out.write(buffer, 0, readcount);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally{
				try {
					if(in!=null) in.close();
					if(out!=null) out.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * The stop is skipped when the player reports completion.
	 */
	private synchronized void realStop(boolean doFade, boolean doNotify) {
		if (!mMavenPlayer.isCompletion()) {
			mMavenPlayer.Stop();
		}
	}

	// used below API 13
	public void setSmallNotifications() {
		// Builds the notification with the platform's standard layout and makes the service
		// foreground. The ID is shared with the large notification, so each replaces the other.
		CharSequence text = getTrackName();
		Notification notificationSmall = new Notification(R.drawable.icon_notification, text, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("isFromNotification", true), 0);
		notificationSmall.setLatestEventInfo(this, getArtistName(), text, contentIntent);
		notificationSmall.flags = Notification.FLAG_ONGOING_EVENT;     // FLAG_ONGOING_EVENT : not cancelled by user
		mNM.notify(R.string.remote_service_started, notificationSmall); 
		// This call on every play keeps the service in the foreground while music runs.
		startForeground(R.string.remote_service_started, notificationSmall);
	}

	// builds the notification with the custom playback controls
	public void setLargeNotification() {
		// Builds the custom notification with play, next, previous and cancel buttons, album art
		// from the selected skin, and the title and artist. Only the first build, while
		// isNotificationRunning is false, calls startForeground; later builds only re-post under
		// the same ID.
		ComponentName serviceName = new ComponentName(getPackageName(), getClass().getName());
		CharSequence text = getTrackName();

		if(isNotificationRunning){
		    // A running flag with no content view means nothing has been built yet. The flag is
		    // cleared and the first-time branch runs, then the update below builds the
		    // notification again.
		    if (contentView == null) {
		        isNotificationRunning = false;
		        setLargeNotification();
            }

			contentView = new RemoteViews(getPackageName(), R.layout.notification_small_layout);
			setNotificationIntent(serviceName);

			PendingIntent contentIntent;
			if (isPlaying()) {
				contentView.setImageViewResource(R.id.notification_play, R.drawable.selector_notification_pause);
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("isFromNotification", true), 0);
			}else {
				contentView.setImageViewResource(R.id.notification_play, R.drawable.selector_notification_play);
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("isFromNotification", true), 0);

			}

			// The skin package is read fresh on each build and stored in the static SKIN_Package.
			// A package that cannot be found falls back to this service's context.
			sp = PreferenceManager.getDefaultSharedPreferences(this);
			SKIN_Package = sp.getString("skin_select", getPackageName());

			Context context = null;

			try {
				context = createPackageContext(SKIN_Package,CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				context = this;
			}

			Resources res = context.getResources();

			int drawableId;                       // albumart_mp_unknown       in each skin values
			// The default artwork is looked up in the skin every time, but this app's own image is
			// loaded only while the cached drawable is still null.
			drawableId = res.getIdentifier( "albumart_mp_unknown_list" , "drawable" , SKIN_Package );
			if( drawableId != 0 ) {
				D_albumart_mp_unknown_list = (BitmapDrawable) res.getDrawable(drawableId);
			}
			if (D_albumart_mp_unknown_list == null) {
				D_albumart_mp_unknown_list = (BitmapDrawable) mResources.getDrawable(R.drawable.albumart_mp_unknown_list);
			}

			// Artwork is requested through the skin context at the notification album size. The
			// default image is used when none is returned.
			Bitmap notifyAlbum = MediaUtils.getArtwork(context, getAlbumId(), notification_album_size, notification_album_size);
			if(notifyAlbum == null){
				Bitmap bitmap_defaultAlbum = D_albumart_mp_unknown_list.getBitmap();
				contentView.setImageViewBitmap(R.id.notify_album, bitmap_defaultAlbum);
			}else{
				contentView.setImageViewBitmap(R.id.notify_album, notifyAlbum);
			}

			contentView.setTextViewText(R.id.notification_title, text);
			contentView.setTextViewText(R.id.notification_artist, getArtistName());

			notification = new Notification.Builder(getApplicationContext())
							.setContentText(getArtistName())
							.setContentTitle(text)
							.setSmallIcon(R.drawable.icon_notification)
							.setContentIntent(contentIntent)
							.build();
			notification.contentView = contentView;
			notification.flags = Notification.FLAG_ONGOING_EVENT;     // FLAG_ONGOING_EVENT : not cancelled by user
			// Re-posting under the same ID replaces the notification that is already shown.
			mNM.notify(R.string.remote_service_started, notification); 
			
			if(mAudioManager==null) mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (mAudioManager != null) {
				mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
			}
			
			isNotificationRunning = true;

		}else{
			// First build of the notification. It matches the update branch but also calls
			// startForeground.
			contentView = new RemoteViews(getPackageName(), R.layout.notification_small_layout);
			setNotificationIntent(serviceName);


			PendingIntent contentIntent;
			if (isPlaying()) {

				contentView.setImageViewResource(R.id.notification_play, R.drawable.selector_notification_pause);
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("isFromNotification", true), 0);
			}else {

				contentView.setImageViewResource(R.id.notification_play, R.drawable.selector_notification_play);
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("isFromNotification", true), 0);

			}

			sp = PreferenceManager.getDefaultSharedPreferences(this);
			SKIN_Package = sp.getString("skin_select", getPackageName());

			Context context = null;

			try {
				context = createPackageContext(SKIN_Package,CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				context = this;
			}

			Resources res = context.getResources();


			/*Default Cover*/
            int drawableId;                       // albumart_mp_unknown       in each skin values
            drawableId = res.getIdentifier(
                    "albumart_mp_unknown_list" , "drawable" , SKIN_Package );
            if( drawableId != 0 ) {
            	D_albumart_mp_unknown_list = (BitmapDrawable) res.getDrawable(drawableId);
            }
		if (D_albumart_mp_unknown_list == null) {
			D_albumart_mp_unknown_list = (BitmapDrawable) mResources.getDrawable(R.drawable.albumart_mp_unknown_list);
		}
            
            Bitmap bitmap_defaultAlbum = D_albumart_mp_unknown_list.getBitmap();

            Bitmap notifyAlbum = MediaUtils.getArtwork(context, getAlbumId(), notification_album_size, notification_album_size);

			if(notifyAlbum == null){

				contentView.setImageViewBitmap(R.id.notify_album, bitmap_defaultAlbum);
			}else{
				contentView.setImageViewBitmap(R.id.notify_album, notifyAlbum);
			}

			contentView.setTextViewText(R.id.notification_title, text);
			contentView.setTextViewText(R.id.notification_artist, getArtistName());

			notification = new Notification.Builder(getApplicationContext())
							.setContentText(getArtistName())
							.setContentTitle(text)
							.setSmallIcon(R.drawable.icon_notification)
							.setContentIntent(contentIntent)
							.build();
			notification.contentView = contentView;
			notification.flags = Notification.FLAG_ONGOING_EVENT;     // FLAG_ONGOING_EVENT : not cancelled by user
			mNM.notify(R.string.remote_service_started, notification); 
			// Makes the service foreground with this notification; stopForegroundWithNotify is the
			// counterpart.
			startForeground(R.string.remote_service_started, notification);
			isNotificationRunning = true;
			
			if(mAudioManager==null) mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (mAudioManager != null) {
				mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
			}
		}
	}

	/**
	 * Points the notification buttons at this service's onStartCommand, one intent per transport
	 * action.
	 */
	private void setNotificationIntent(ComponentName serviceName){
		Intent playIntent   = new Intent(TOGGLEPAUSE_ACTION  );playIntent.setComponent(serviceName);
		Intent nextIntent   = new Intent(NEXT_ACTION         );nextIntent.setComponent(serviceName);
		Intent prevIntent   = new Intent(PREV_ACTION         );prevIntent.setComponent(serviceName);
		Intent cnclIntent   = new Intent(NOTIFICATION_CTRL_CANCEL);cnclIntent.setComponent(serviceName);

		// All four PendingIntents use request code 0, but their actions differ, so each button
		// keeps its own intent. FLAG_UPDATE_CURRENT refreshes any existing one.
		PendingIntent playPIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent nextPIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent prevPIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent cnclPIntent = PendingIntent.getService(this, 0, cnclIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		contentView.setOnClickPendingIntent(R.id.notification_prev, prevPIntent);
		contentView.setOnClickPendingIntent(R.id.notification_play, playPIntent);
		contentView.setOnClickPendingIntent(R.id.notification_next, nextPIntent);
		contentView.setOnClickPendingIntent(R.id.notification_small_cancel, cnclPIntent);
	}

	/**
	 * With true, the notification is removed and the flag cleared, so the next
	 * setLargeNotification goes through startForeground again.
	 */
	private void stopForegroundWithNotify(boolean notifyClose) {
		stopForeground(notifyClose);
		if ( notifyClose ) isNotificationRunning = false;
	}
}
