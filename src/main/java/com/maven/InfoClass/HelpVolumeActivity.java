/*
 * Shows the volume help screen, styled from the skin package chosen in preferences. onCreate
 * inflates volume_help and resolves the skin package, using this app's package if the chosen one
 * is missing. It then binds views with initViews and calls applySkin, which pulls named colors and
 * drawables from that package and leaves defaults where none exist. onCreate also applies the
 * orientation preference, and onResume toggles immersive mode.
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

public class HelpVolumeActivity extends Activity {
	LinearLayout titleLayout;
	ScrollView scrollView;
	TextView titleA, titleB, titleC, titleD;
	TextView contentA, contentB, contentC, contentD;
	ImageView imageA, imageB, imageC;
	
	SharedPreferences preferences = null;
	/**
	 * Static and shared by all instances; rewritten on every onCreate.
	 */
	public static String skinPackageName;
	/**
	 * Must be assigned by applySkin before getSkinColor or getSkinDrawable run.
	 */
	private Resources skinResources;
	
	private String currentPackage = null;
	private String lastPackage = null;
	private boolean flag = false;
	
	private String screenOrientation = null;
	
	/**
	 * Valid only after setContentView(R.layout.volume_help) has inflated the layout.
	 */
	private void initViews(){
		titleLayout = (LinearLayout)findViewById(R.id.ll_volume_help_title);
		scrollView = (ScrollView)findViewById(R.id.sv_volume_help);
		
		titleA = (TextView)findViewById(R.id.tv_volume_help_a_text);
		titleB = (TextView)findViewById(R.id.tv_volume_help_b_text);
		titleC = (TextView)findViewById(R.id.tv_volume_help_c_text);
		titleD = (TextView)findViewById(R.id.tv_volume_help_d_text);
		
		contentA = (TextView)findViewById(R.id.tv_volume_help_a_content);
		contentB = (TextView)findViewById(R.id.tv_volume_help_b_content);
		contentC = (TextView)findViewById(R.id.tv_volume_help_c_content);
		contentD = (TextView)findViewById(R.id.tv_volume_help_d_content);
		
		imageA = (ImageView)findViewById(R.id.iv_help_volume_a);
		imageB = (ImageView)findViewById(R.id.iv_help_volume_b);
		imageC = (ImageView)findViewById(R.id.iv_help_volume_c);
	}
	
	/**
	 * The NameNotFoundException from getApplicationInfo is the only signal for an absent package.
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
	 * A color resource missing from the skin yields 0, which callers skip.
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
			// Opening the skin package's context with CONTEXT_IGNORE_SECURITY gives access to its
			// resources.
			skinContext = this.createPackageContext(skinPackageName, CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to this activity's own resources if the package cannot be opened.
			skinContext = this;
		}
		skinResources = skinContext.getResources();

		Drawable drawableTitle = getSkinDrawable("effect_title_bg");
		if (drawableTitle != null) {
			titleLayout.setBackgroundDrawable(drawableTitle);
		}

		// Reuses the playback help's background key, so the skin colors every help screen the same
		// way.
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

		}
		
		int helpContentTextColor = getSkinColor("tv_play_help_content_text_color");
		if (helpContentTextColor !=0) {
			contentA.setTextColor(helpContentTextColor);
			contentB.setTextColor(helpContentTextColor);
			contentC.setTextColor(helpContentTextColor);
			contentD.setTextColor(helpContentTextColor);
		}
		
		// Each image changes only when the skin provides a drawable of that name.
		Drawable imgA = getSkinDrawable("help_volume_a");
		if (imgA != null) {
			imageA.setImageDrawable(imgA);
		}
		
		Drawable imgB = getSkinDrawable("help_volume_b");
		if (imgB != null) {
			imageB.setImageDrawable(imgB);
		}

		Drawable imgC = getSkinDrawable("help_volume_c");
		if (imgC != null) {
			imageC.setImageDrawable(imgC);
		}
	}
	
	/**
	 * Returns null when the skin package has no drawable with this name.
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
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.volume_help);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		skinPackageName = preferences.getString("skin_select",getPackageName());
		// A skin that has been uninstalled falls back to this app's package.
		if (!isPackageInstalled(skinPackageName)) {
			skinPackageName = getPackageName();
		} 

		currentPackage = skinPackageName;
		// lastPackage is null for a new instance, so this branch runs on first creation.
		if (!currentPackage.equals(lastPackage)) {
			initViews();
			applySkin();
		}
		
		lastPackage = currentPackage;
		
		// Any value other than "Automatic" or "Portrait" locks landscape.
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
		
		
		
		// Relies on preferences, which onCreate assigns before onResume runs.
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
