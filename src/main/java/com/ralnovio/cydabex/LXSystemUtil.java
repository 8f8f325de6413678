/*
 * Keeps one process-wide object that holds the host activity as its context, along with package
 * details, the Android ID and its hash, all read once at creation. It also builds service and
 * plugin objects from that context by reflection. The instance is created lazily by getSingleton
 * or getSingletonAndCreate: CreateInstance picks the Unity player activity, the LXMainActivity
 * main activity or the given activity, then runs Initialize. If no activity is found the singleton
 * stays null, and the next call tries again. Service and plugin singletons depend on this, since
 * their factories call LXSystemUtil.getSingleton() first.
 */
package com.ralnovio.cydabex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cydabex.LXBasePlugin;
import com.cydabex.LXBaseService;
import com.cydabex.LXMainActivity;
import com.cydabex.crypt.LXCryptUtil;
import com.unity3d.player.UnityPlayer;

public class LXSystemUtil {

	/**
	 * Stored in _contextType to record which path CreateInstance took; it is only written to
	 * Initialize's log line.
	 */
	public static final int ACTIVITY_TYPE_NORMAL = 0;
	public static final int ACTIVITY_TYPE_UNITY3D = 1;
	public static final int ACTIVITY_TYPE_CUSTOM = 2;

	/**
	 * Stays null until CreateInstance returns an instance; a null result is not cached.
	 */
	private static LXSystemUtil _singleton = null;

	/**
	 * With no activity passed, creation relies on class lookups, so on a build containing the
	 * Unity player the activity comes from UnityPlayer.currentActivity.
	 */
	public static LXSystemUtil getSingleton() {
		return (_singleton == null) ? getSingletonAndCreate(null) : _singleton;
	}

	public static LXSystemUtil getSingletonAndCreate(Activity activity) {
		if (_singleton == null) _singleton = CreateInstance(activity);
		return _singleton;
	}
	
	/**
	 * The Unity check runs first, so a build containing both activity classes takes the Unity path
	 * when the argument is null. Any exception thrown here is logged and null is returned.
	 */
	private static LXSystemUtil CreateInstance(Activity activity) {
		try {
			int type = ACTIVITY_TYPE_NORMAL;
			Activity act = activity;
			if (hasUnityPlayerActivity(act)) {
				type = ACTIVITY_TYPE_UNITY3D;
				act = UnityPlayer.currentActivity;
			}
			else if (hasCustomMainActivity(act)) {
				type = ACTIVITY_TYPE_CUSTOM;
				act = LXMainActivity.getMainActivity();
			}
			LXSystemUtil model = null;
			if (act != null) {
				model = new LXSystemUtil(type, act);
				if (!model.Initialize()) model = null;
			}
			return model;
		} catch (Exception ex) {
			Log.println(Log.ERROR, "CYDABEX", "error : " + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * With a null argument this only tests whether the Unity activity class is on the classpath:
	 * Class.forName throws ClassNotFoundException when it is absent, and that is caught, so a
	 * returned class always means true. With an activity it matches by substring on the class name
	 * of the activity or its parent. If the activity's own name doesn't match and getParent()
	 * returns null, the exception is caught and false is returned.
	 */
	public static boolean hasUnityPlayerActivity(Activity activity) {
		try {
			if (activity == null) {
				Class<?> clazz_activity = Class.forName("com.unity3d.player.UnityPlayerActivity");
				return (clazz_activity != null);
			}
			else {
				if (activity.getClass().getName().indexOf("UnityPlayerActivity") >= 0 ||
					activity.getParent().getClass().getName().indexOf("UnityPlayerActivity") >= 0)
					return true;
			}
		} catch (Exception ex) {
			Log.println(Log.WARN, "CYDABEX", "(hasUnityPlayerActivity) error : " + ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Same lookup as hasUnityPlayerActivity, applied to the LXCustomMainActivity class name.
	 */
	public static boolean hasCustomMainActivity(Activity activity) {
		try {
			if (activity == null) {
				Class<?> clazz_activity = Class.forName("com.ralnovio.cydabex.LXCustomMainActivity");
				return (clazz_activity != null);
			}
			else {
				if (activity.getClass().getName().indexOf("LXCustomMainActivity") >= 0 ||
				    activity.getParent().getClass().getName().indexOf("LXCustomMainActivity") >= 0)
					return true;
			}
		} catch (Exception ex) {
			Log.println(Log.WARN, "CYDABEX", "(hasCustomMainActivity) error : " + ex.getMessage());
		}
		return false;
	}
	
	public LXSystemUtil(int type, Context context) {
		_contextType = type;
		_context = context;
	}
	
	public Context getContext() {
		return _context;
	}
	
	public long getThreadID() {
		return _threadID;
	}
	
	public String getThreadName() {
		return _threadName;
	}
	
	public String getBuildBorad() {
		return Build.BOARD;
	}
	
	public String getBuildManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public int getBuildSDKLevel() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getBuildReleaseDesc() {
		return Build.VERSION.RELEASE;
	}
	
	public String getBuildID() {
		return Build.ID;
	}
	
	public String getBuildModel() {
		return Build.MODEL;
	}
	
	public String getBuildBrandDesc() {
		return Build.BRAND;
	}
	
	public String getBuildProductDesc() {
		return Build.PRODUCT;
	}
	
	public String getBuildDeviceDesc() {
		return Build.DEVICE;
	}
	
	public String getPackageName() {
		return _packageName;
	}
	
	public String getPackageVersion() {
		return _packageVersion;
	}
	
	public int getPackageVersionCode() {
		return _packageVersionCode;
	}
	
	public String getAndroidID() {
		return _androidID;
	}
	
	public String getAndroidHashID() {
		return _androidHashID;
	}
	
	/**
	 * Records the calling thread and reads package and device identity, looking up the package by
	 * the application context's package name. If any step throws, the later fields keep their
	 * defaults (null strings, version code 0) and the failure is only logged; the method still
	 * returns true.
	 */
	public boolean Initialize() {
		_threadID = Thread.currentThread().getId();
		_threadName = Thread.currentThread().getName();
		Log.println(Log.INFO, "CYDABEX", "Initialize module (system) ...");
		Log.println(Log.INFO, "CYDABEX", String.format("Info : release %s (SDK: %d), thread : (%d) %s", 
			Build.VERSION.RELEASE, Build.VERSION.SDK_INT, _threadID, _threadName));
		try {
			PackageInfo pkg = _context.getPackageManager().getPackageInfo(_context.getApplicationContext().getPackageName(), 0);
			_packageName = pkg.packageName;
			_packageVersion = pkg.versionName;
			_packageVersionCode = pkg.versionCode;
			_androidID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The hash is derived from the raw ID read just above, so both getters describe the
			// same device.
			_androidHashID = LXCryptUtil.MD5HashString(_androidID);
			Log.println(Log.INFO, "CYDABEX", String.format("Context : (%d) [%s], Android ID : (%s) %s", _contextType,
				(_context==null?"":_context.getClass().getName()), _androidID, _androidHashID));
		} catch (Exception ex) {
			Log.println(Log.ERROR, "CYDABEX", "Initialize module (system) error : " + ex.getMessage());
		}
		return true;
	}

	/**
	 * The class needs a public constructor taking exactly one Context. A missing constructor, or
	 * one that throws, is logged and yields null, so callers must check the result.
	 */
	public <T extends LXBaseService> T makeServiceObject(@NonNull Class<T> clazz) {
		T so = null;
		try {
			so = clazz.getConstructor(Context.class).newInstance(getContext());
		} catch (Exception ex) {
			Log.println(Log.ERROR, "CYDABEX", "<makeServiceObject> (" + clazz.getName() + ") error : " + ex.getMessage());
		}
		return so;
	}

	/**
	 * Like makeServiceObject, except the plugin must also report success from loadPlugin; a false
	 * return discards the object and returns null.
	 */
	public <T extends LXBasePlugin> T makePluginObject(@NonNull Class<T> clazz) {
		T so = null;
		try {
			so = clazz.getConstructor(Context.class).newInstance(getContext());
			if (so != null) {
				if (!so.loadPlugin()) so = null;
				else Log.println(Log.INFO, "CYDABEX", "<makePluginObject> Loaded plugin : " + so.getClass().getSimpleName());
			}
		} catch (Exception ex) {
			Log.println(Log.ERROR, "CYDABEX", "<makePluginObject> (" + clazz.getName() + ") error : " + ex.getMessage());
		}
		return so;
	}

	private int _contextType = ACTIVITY_TYPE_NORMAL;
	private Context _context;
	/**
	 * Stays -1 and empty until Initialize runs.
	 */
	private long _threadID = -1;
	private String _threadName = "";
	private String _packageName;
	private String _packageVersion;
	private int _packageVersionCode;
	private String _androidID;
	private String _androidHashID;
}
