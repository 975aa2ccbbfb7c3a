/*
 * Application base that stores itself in a static field on creation and supplies per-app settings.
 * Each concrete app must implement the abstract getters for keys, classes and flags, and may
 * override the defaults. onCreate logs device and version info, applies preference defaults and
 * starts the sound engine. getInstance and isLargeScreen need onCreate to have run.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.HelpAcitivity;
import com.syvavex.base.utils.SharingHelper;
import com.sebbia.utils.Log;

public abstract class BaseApplication extends MultiDexApplication {
	private static BaseApplication instance;

	private static Boolean isLargeScreen;
	public final static String INTENT_PARAM_LOGIN_MORE_GAMES = "login";
	public final static String INTENT_PARAM_PASSWORD_MORE_GAMES = "password";
	public final static String INTENT_PARAM_SESSION_SSO = "sso_session";
	public final static String INTENT_PARAM_LOGIN_SSO = "sso_login";
	public final static String WEB_HOST = "www.boardhall.example";


	public abstract String getTwitterKey();

	public abstract String getTwitterSecretKey();

	public abstract String getTwitterRedirectURI();
	
	public abstract boolean isLogEnabled();
	
	public abstract boolean logToFile();
	
	public abstract String getVersionName();
	
	public abstract boolean isDebugBuild();
	
	/**
	 * Optional flags default to false and the class getters default to the base types, so a
	 * subclass overrides only what differs.
	 */
	public boolean isNeedSendLocaleToSerever(){
		return false;
	}
	
	public boolean isNeedAddSizeInfoToTCPMessage(){
		return false;
	}
	
	public String getTestGameHost(){
		return "";
	}
	
	public int getTestGamePort(){
		return 0;
	}
	
	public abstract String getGoogleClientServerId();
	
	public String getWebHost(){
		return WEB_HOST;
	}
	
	public Class<? extends MainHallAdapter> getMainHallAdapterClass(){
		return MainHallAdapter.class;
	}
	
	public Class<? extends PreferencesActivity> getPreferencesActivityClass(){
		return PreferencesActivity.class;
	}

	public abstract String getAmplitudeKey();

	public Class<? extends HelpAcitivity> getHelpActivityClass(){
		return HelpAcitivity.class;
	}
	
	public abstract String getBillingApiKey();
	
	public Class<? extends TableOptions> getTableOptionsClass(){
		return TableOptions.class;
	}
	
	public abstract Class<? extends Activity> getCreateTableActivity();
	
	public abstract Class<? extends Game> getGameClass();

	public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();
	
	public int getLoginLogoDrawable(){
		return R.drawable.ic_launcher;
	}

	public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();
	
	public boolean isAdMobEnabled(){
		return false;
	}
	
	public boolean isExtendedMoveCommand(){
		return false;
	}
	
	/**
	 * Returns -1 after logging when the package lookup fails.
	 */
	private int getVersion() {
		int v = -1;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Error retrieving app version code", e);
		}
		return v;
	}
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        Log.d("Application started...");
        Log.d("Model: " + Build.MODEL);
        Log.d("App version: " + getVersion());
        // With readAgain false, defaults are applied only if they were never applied before, so
        // saved user choices stay.
        PreferenceManager.setDefaultValues(instance, R.xml.preferences, false);
        SoundEngine.getInstance();
    }
    
    public static BaseApplication getInstance() {
		return instance;
	}
    
    /**
     * Computed once and cached, with null meaning not yet computed; locking on the instance keeps
     * concurrent first calls from racing.
     */
    public static boolean isLargeScreen() {
		synchronized (instance) {
			if (isLargeScreen == null) {			
				WindowManager wm = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
			    Display display = wm.getDefaultDisplay();	
			    int width = display.getWidth();
			    int height = display.getHeight();	
			    // Uses the longer side, so the result does not depend on current orientation.
			    int windowHeight = Math.max(width, height);
			    DisplayMetrics metrics = new DisplayMetrics();
			    display.getMetrics(metrics);
			    float density  = metrics.density;
			    // Reserves the larger of 120dp and a tenth of the long side times density. At 1920
			    // px and density 3 this gives max(360, 576) = 576, leaving 1344, below 1800, so
			    // not large; at 1280 px and density 1 it gives max(120, 128) = 128, leaving 1152,
			    // above 600, so large.
			    double statusAndTitlebarHeight = 120 * density;
			    statusAndTitlebarHeight = Math.max(statusAndTitlebarHeight, windowHeight * 0.1 * density);
			    isLargeScreen = ( windowHeight - (int)Math.round(statusAndTitlebarHeight) ) > 600 * density; // large if the usable height exceeds 600dp
			}
			return isLargeScreen;
		}
	}

	public int getMainHallHeaderLayouyId() {
		return R.layout.main_hall_table_header;
	}
	
	public Class<? extends SharingHelper> getSharingHelperClass(){
		return SharingHelper.class;
	}
}
