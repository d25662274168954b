/*
 * Shows the playback help screen and restyles it from the skin package named in the "skin_select"
 * preference. onCreate inflates play_help, resolves the skin package with a fallback to this app
 * when it is not installed, then binds views in initViews and calls applySkin. applySkin fetches
 * named colors and drawables from that package through getSkinColor and getSkinDrawable, keeping
 * the layout's values wherever the skin has no match. Orientation comes from a preference in
 * onCreate, and onResume toggles immersive mode.
 */
package com.maven.InfoClass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.maven.list.MediaUtils;
import com.maven.player3.R;

public class HelpPlayActivity extends Activity {
	LinearLayout titleLayout;
	ScrollView scrollView;
	TextView titleA, titleB, titleC, titleD, titleE, titleF, titleG;
	TextView contentA, contentB, contentC, contentD, contentE, contentF, contentG;
	ImageView imageAB, imageC, imageDEF, imageE1, imageG;
	
	SharedPreferences preferences = null;
	/**
	 * Static, so all instances of this class share the package last resolved in onCreate.
	 */
	public static String skinPackageName;
	/**
	 * Assigned in applySkin before any lookup; the two lookup helpers fail if called earlier.
	 */
	private Resources skinResources;
	
	private String currentPackage = null;
	private String lastPackage = null;
	/**
	 * Cleared at the start of onCreate and set to true once applySkin has chosen its Resources.
	 */
	private boolean skinLoaded = false;
	
	private String screenOrientation = null;
	
	/**
	 * Must follow setContentView(R.layout.play_help), because the ids are looked up in that
	 * inflated layout.
	 */
	private void initViews(){
		titleLayout = (LinearLayout)findViewById(R.id.ll_play_help_title);
		scrollView = (ScrollView)findViewById(R.id.sv_play_help);
		
		titleA = (TextView)findViewById(R.id.tv_play_help_A);
		titleB = (TextView)findViewById(R.id.tv_play_help_B);
		titleC = (TextView)findViewById(R.id.tv_play_help_C);
		titleD = (TextView)findViewById(R.id.tv_play_help_D);
		titleE = (TextView)findViewById(R.id.tv_play_help_E);
		titleF = (TextView)findViewById(R.id.tv_play_help_F);
		titleG = (TextView)findViewById(R.id.tv_play_help_G);
		
		contentA = (TextView)findViewById(R.id.tv_play_help_a_content);
		contentB = (TextView)findViewById(R.id.tv_play_help_b_content);
		contentC = (TextView)findViewById(R.id.tv_play_help_c_content);
		contentD = (TextView)findViewById(R.id.tv_play_help_d_content);
		contentE = (TextView)findViewById(R.id.tv_play_help_e_content);
		contentF = (TextView)findViewById(R.id.tv_play_help_f_content);
		contentG = (TextView)findViewById(R.id.tv_play_help_g_content);

		imageAB = (ImageView)findViewById(R.id.iv_help_play_ab);
		imageC = (ImageView)findViewById(R.id.iv_help_play_c);
		imageDEF = (ImageView)findViewById(R.id.iv_help_play_def);
		imageE1 = (ImageView)findViewById(R.id.iv_help_play_e_1);
		imageG = (ImageView)findViewById(R.id.iv_help_play_g);
	}
	
	/**
	 * Returns false exactly when the package manager throws NameNotFoundException for the name.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns 0 for a missing name; callers treat 0 as "keep the layout color", so a true color
	 * value of 0 is also skipped.
	 */
	private int getSkinColor(String key) {
		int colorId = skinResources.getIdentifier(key, "color", skinPackageName);
		if (colorId != 0) {
			return skinResources.getColor(colorId);
		} else {
			return 0;
		}
     }
	
	private void applySkin() {
		Context skinContext = null;
		try {
			// CONTEXT_IGNORE_SECURITY is needed to read resources from a different package.
			skinContext = this.createPackageContext(skinPackageName, CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to this activity's resources when the skin package cannot be opened.
			skinContext = this;
		}
		skinResources = skinContext.getResources();
		skinLoaded = true;

		// The title and background keys match those on the other help screens, so one skin entry
		// styles every help page.
		Drawable drawableTitle = getSkinDrawable("effect_title_bg");
		if (drawableTitle != null) {
			titleLayout.setBackgroundDrawable(drawableTitle);
		}

		int svBgColor = getSkinColor("sv_play_help_bg");
		if (svBgColor != 0) {
			scrollView.setBackgroundColor(svBgColor);
		}

		int textColor = getSkinColor("text_color_main_albumname");
		if (textColor != 0) {
			titleA.setTextColor(textColor);
			titleB.setTextColor(textColor);
			titleC.setTextColor(textColor);
			titleD.setTextColor(textColor);
			titleE.setTextColor(textColor);
			titleF.setTextColor(textColor);
			titleG.setTextColor(textColor);
		}
		
		int helpContentTextColor = getSkinColor("tv_play_help_content_text_color");
		if (helpContentTextColor !=0) {
			contentA.setTextColor(helpContentTextColor);
			contentB.setTextColor(helpContentTextColor);
			contentC.setTextColor(helpContentTextColor);
			contentD.setTextColor(helpContentTextColor);
			contentE.setTextColor(helpContentTextColor);
			contentF.setTextColor(helpContentTextColor);
			contentG.setTextColor(helpContentTextColor);
		}
		
		// Each image is replaced only when the skin has a drawable with that exact name.
		Drawable imgAB = getSkinDrawable("help_play_ab");
		if (imgAB != null) {
			imageAB.setImageDrawable(imgAB);
		}
		
		Drawable imgC = getSkinDrawable("help_play_c");
		if (imgC != null) {
			imageC.setImageDrawable(imgC);
		}

		Drawable imgDEF = getSkinDrawable("help_play_def");
		if (imgDEF != null) {
			imageDEF.setImageDrawable(imgDEF);
		}

		Drawable imgE1 = getSkinDrawable("help_play_e_1");
		if (imgE1 != null) {
			imageE1.setImageDrawable(imgE1);
		}

		Drawable imgG = getSkinDrawable("help_play_g");
		if (imgG != null) {
			imageG.setImageDrawable(imgG);
		}
	}
	
	/**
	 * Looks up a "drawable" resource by name in the skin package; it returns null when the id is
	 * 0, meaning not found.
	 */
	private Drawable getSkinDrawable(String key) {
		int id = skinResources.getIdentifier(key, "drawable", skinPackageName);
		if (id != 0) {
			return skinResources.getDrawable(id);
		} else {
			return null;
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_help);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		skinLoaded = false;
		skinPackageName = preferences.getString("skin_select",getPackageName());
		// Falls back to this app's own package when the saved skin is no longer installed.
		if (!isPackageInstalled(skinPackageName)) {
			skinPackageName = getPackageName();
		} 
		
		currentPackage = skinPackageName;
		// lastPackage is null on a new instance, so views are bound and styled here on first
		// creation.
		if (!currentPackage.equals(lastPackage)) {
			initViews();
			applySkin();
		}
		
		lastPackage = currentPackage;
		
		// "Automatic" leaves the orientation unspecified, "Portrait" locks portrait, and any other
		// value locks landscape.
		this.screenOrientation = preferences.getString("screen_orientation", "Portrait");
		if (this.screenOrientation.equals("Automatic")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if(this.screenOrientation.equals("Portrait")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		return;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// preferences was set in onCreate, which runs before onResume.
		boolean bIsImmersiveMode = preferences.getBoolean("use_immersive", false);
		// 当前SDK版本不低于 API19
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			if(bIsImmersiveMode==true){
				View decorView = getWindow().getDecorView();// 获取DecorView
				MediaUtils.enterImmersiveMode(decorView);
			}else{
				View decorView2 = getWindow().getDecorView();// 获取DecorView
				MediaUtils.exitImmersiveMode(decorView2);
			}
		}
		
	}
	
}
