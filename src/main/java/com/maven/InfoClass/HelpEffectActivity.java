/*
 * Shows a help screen about sound effects and restyles it from a skin package chosen in the
 * default shared preferences. onCreate inflates the effect_help layout and resolves the skin
 * package, falling back to this app's own package when the chosen one is not installed. It then
 * binds the views with initViews and restyles them with applySkin, which looks up named color and
 * drawable resources in the skin through getSkinColor and getSkinDrawable. Any resource the skin
 * lacks leaves the layout's own value in place. onCreate also sets the screen orientation from a
 * preference, and onResume enters or leaves immersive mode from another.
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

public class HelpEffectActivity extends Activity {
	LinearLayout titleLayout;
	ScrollView scrollView;
	TextView titleA, titleB, titleC, titleD, titleE, titleF, titleG, titleG1, titleH, titleI, titleJ, titleJ1;
	TextView contentD, contentE, contentF, contentG, contentGSub, contentG1, contentH, contentI, contentJ, contentJSub, contentJ1;
	ImageView imageAB, imageC, imageDE, imageF, imageG, imageHI, imageH1, imageJ;
	
	/**
	 * Loaded in onCreate and read again in onResume, so onResume depends on onCreate having run
	 * first.
	 */
	SharedPreferences preferences = null;
	/**
	 * Package that supplies skin resources, taken from the "skin_select" preference. It is static,
	 * so every instance of this class shares the last value written by onCreate.
	 */
	public static String skinPackageName;
	/**
	 * Set by applySkin; getSkinColor and getSkinDrawable dereference it, so they may only be
	 * called after applySkin has assigned it.
	 */
	private Resources skinResources;
	
	/**
	 * onCreate copies the resolved skin package here and compares it with lastPackage to decide
	 * whether to bind and restyle the views.
	 */
	private String currentPackage = null;
	private String lastPackage = null;
	private boolean pendingFlag = false;
	
	private String screenOrientation = null;
	
	/**
	 * Binds every themed view from the effect_help layout. It must run after setContentView,
	 * otherwise each findViewById lookup finds no view.
	 */
	private void initViews(){
		titleLayout = (LinearLayout)findViewById(R.id.ll_effect_help_title);
		scrollView = (ScrollView)findViewById(R.id.sv_effect_help);
		
		titleA = (TextView)findViewById(R.id.tv_help_effect_a_text);
		titleB = (TextView)findViewById(R.id.tv_help_effect_b_text);
		titleC = (TextView)findViewById(R.id.tv_help_effect_c_text);
		titleD = (TextView)findViewById(R.id.tv_help_effect_d_text);
		titleE = (TextView)findViewById(R.id.tv_help_effect_e_text);
		titleF = (TextView)findViewById(R.id.tv_help_effect_f_text);
		titleG = (TextView)findViewById(R.id.tv_help_effect_g_text);
		titleG1 = (TextView)findViewById(R.id.tv_help_effect_g_text1);
		titleH = (TextView)findViewById(R.id.tv_help_effect_h_text);
		titleI = (TextView)findViewById(R.id.tv_help_effect_i_text);
		titleJ = (TextView)findViewById(R.id.tv_help_effect_j_text);
		titleJ1 = (TextView)findViewById(R.id.tv_help_effect_j_text1);
		
		contentD = (TextView)findViewById(R.id.tv_help_effect_d_content);
		contentE = (TextView)findViewById(R.id.tv_help_effect_e_content);
		contentF = (TextView)findViewById(R.id.tv_help_effect_f_content);
		contentG = (TextView)findViewById(R.id.tv_help_effect_g_content);
		contentGSub = (TextView)findViewById(R.id.tv_help_effect_g_subcontent);
		contentG1 = (TextView)findViewById(R.id.tv_help_effect_g_content1);
		contentH = (TextView)findViewById(R.id.tv_help_effect_h_content);
		contentI = (TextView)findViewById(R.id.tv_help_effect_i_content);
		contentJ = (TextView)findViewById(R.id.tv_help_effect_j_content);
		contentJSub = (TextView)findViewById(R.id.tv_help_effect_j_subcontent);
		contentJ1 = (TextView)findViewById(R.id.tv_help_effect_j_content1);
		
		imageAB = (ImageView)findViewById(R.id.iv_help_effect_ab);
		imageC = (ImageView)findViewById(R.id.iv_help_effect_c);
		imageDE = (ImageView)findViewById(R.id.iv_help_effect_de);
		imageF = (ImageView)findViewById(R.id.iv_help_effect_f);
		imageG = (ImageView)findViewById(R.id.iv_help_effect_g);
		imageHI = (ImageView)findViewById(R.id.iv_help_effect_hi);
		imageH1 = (ImageView)findViewById(R.id.iv_help_effect_h_1);
		imageJ = (ImageView)findViewById(R.id.iv_help_effect_j);
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for an unknown package, so the exception
	 * alone decides the result; flags 0 asks for no extra data.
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
	 * Resolves a color by resource name inside the skin package. It returns 0 when the name is
	 * absent, so a skin color whose value is exactly 0 (fully transparent black) looks the same as
	 * a missing one, and callers skip it.
	 */
	private int getSkinColor(String key) {
		int colorId = skinResources.getIdentifier(key, "color", skinPackageName);
		if (colorId != 0) {
			return skinResources.getColor(colorId);
		} else {
			return 0;
		}
     }
	
	/**
	 * Restyles the bound views; initViews must run first, because every setter here writes to
	 * those fields.
	 */
	private void applySkin() {
		Context skinContext = null;
		try {
			// CONTEXT_IGNORE_SECURITY lets this app open another package's context so that
			// package's resources can be read.
			skinContext = this.createPackageContext(skinPackageName, CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package has vanished, fall back to this activity's own resources so the
			// lookups below still have a Resources object.
			skinContext = this;
		}
		skinResources = skinContext.getResources();

		// The title background key "effect_title_bg" is the same key the other help screens use,
		// so one skin entry styles all of them.
		Drawable drawableTitle = getSkinDrawable("effect_title_bg");
		if (drawableTitle != null) {
			titleLayout.setBackgroundDrawable(drawableTitle);
		}

		int svBgColor = getSkinColor("sv_play_help_bg");
		if (svBgColor != 0) {
			scrollView.setBackgroundColor(svBgColor);
		}

		// Every title view shares one color; if the skin has no such color, each title keeps the
		// color from the layout.
		int textColor = getSkinColor("text_color_main_albumname");
		if (textColor != 0) {
			titleA.setTextColor(textColor);
			titleB.setTextColor(textColor);
			titleC.setTextColor(textColor);
			titleD.setTextColor(textColor);
			titleE.setTextColor(textColor);
			titleF.setTextColor(textColor);
			titleG.setTextColor(textColor);
			titleG1.setTextColor(textColor);
			titleH.setTextColor(textColor);
			titleI.setTextColor(textColor);
			titleJ.setTextColor(textColor);
			titleJ1.setTextColor(textColor);
		}
		
		// Body text views get their own color key, separate from the titles.
		int helpContentTextColor = getSkinColor("tv_play_help_content_text_color");
		if (helpContentTextColor !=0) {
			contentD.setTextColor(helpContentTextColor);
			contentE.setTextColor(helpContentTextColor);
			contentF.setTextColor(helpContentTextColor);
			contentG.setTextColor(helpContentTextColor);
			contentGSub.setTextColor(helpContentTextColor);
			contentG1.setTextColor(helpContentTextColor);
			contentH.setTextColor(helpContentTextColor);
			contentI.setTextColor(helpContentTextColor);
			contentJ.setTextColor(helpContentTextColor);
			contentJSub.setTextColor(helpContentTextColor);
			contentJ1.setTextColor(helpContentTextColor);
		}
		
		// Each illustration is swapped only when the skin defines a drawable with the matching
		// name; otherwise the layout's image stays.
		Drawable imgAB = getSkinDrawable("help_effect_ab");
		if (imgAB != null) {
			imageAB.setImageDrawable(imgAB);
		}
		
		Drawable imgC = getSkinDrawable("help_effect_c");
		if (imgC != null) {
			imageC.setImageDrawable(imgC);
		}

		Drawable imgDE = getSkinDrawable("help_effect_de");
		if (imgDE != null) {
			imageDE.setImageDrawable(imgDE);
		}

		Drawable imgF = getSkinDrawable("help_effect_f");
		if (imgF != null) {
			imageF.setImageDrawable(imgF);
		}

		Drawable imgG = getSkinDrawable("help_effect_g");
		if (imgG != null) {
			imageG.setImageDrawable(imgG);
		}

		Drawable imgHI = getSkinDrawable("help_effect_hi");
		if (imgHI != null) {
			imageHI.setImageDrawable(imgHI);
		}

		Drawable imgH1 = getSkinDrawable("help_effect_h_1");
		if (imgH1 != null) {
			imageH1.setImageDrawable(imgH1);
		}

		Drawable imgJ = getSkinDrawable("help_effect_j");
		if (imgJ != null) {
			imageJ.setImageDrawable(imgJ);
		}
	}
	
	/**
	 * Same lookup as getSkinColor but for the "drawable" type; it returns null when the name is
	 * not found.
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
		// Window features must be requested before setContentView, or the framework rejects the
		// request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.effect_help);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to this app's own package when the preference has never been set.
		skinPackageName = preferences.getString("skin_select",getPackageName());
		// A saved skin that has since been uninstalled, for example "com.x.skin" no longer
		// present, falls back to this app's package instead of failing in applySkin.
		if (!isPackageInstalled(skinPackageName)) {
			skinPackageName = getPackageName();
		} 
		
		currentPackage = skinPackageName;
		// lastPackage starts as null, so on a fresh instance the comparison is true and the views
		// are bound and restyled.
		if (!currentPackage.equals(lastPackage)) {
			initViews();
			applySkin();
		}
		
		lastPackage = currentPackage;
		
		// "Automatic" lets the sensor decide, "Portrait" locks portrait, and any other stored
		// value, including an unknown one, locks landscape.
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
		
		// Read on every resume, so changing the preference takes effect the next time the screen
		// comes to the front.
		boolean bIsImmersiveMode = preferences.getBoolean("use_immersive", false);
		// 当前SDK版本不低于 API19
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			if(bIsImmersiveMode==true){
				// Immersive mode is applied to the decor view, the root of the whole window.
				View decorView = getWindow().getDecorView();// 获取DecorView
				MediaUtils.enterImmersiveMode(decorView);
			}else{
				View decorView2 = getWindow().getDecorView();// 获取DecorView
				MediaUtils.exitImmersiveMode(decorView2);
			}
		}
		
	}
	
}
