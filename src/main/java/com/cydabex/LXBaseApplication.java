package com.cydabex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class LXBaseApplication extends MultiDexApplication {
    private static LXBaseApplication _baseApplication = null;
    private String _androidID = null;
    private String _packageName = null;
    private String _packageVersion = null;
    private int _packageVersionCode = 0;
    private long mThreadID = -1;
    private ConcurrentHashMap<String, LXBaseApplicationDelegate> _applicationDelegateMap = null;
    public static LXBaseApplication getBaseApplication() { return _baseApplication; }
    public long getThreadID() { return mThreadID; }
    public String getAndroidID() { return _androidID; }
    /**
     * Until Initialize() copies the name from PackageInfo, this falls back to the framework's
     * package name.
     */
    public String getPackageName() { return _packageName != null ? _packageName : super.getPackageName(); }
    public String getPackageVersion() { return _packageVersion; }
    public int getPackageVersionCode() { return _packageVersionCode; }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate() so getBaseApplication() already returns this instance
        // while the framework's onCreate runs.
        _baseApplication = this;
        super.onCreate();
        mThreadID = Thread.currentThread().getId();
        // Must exist before Initialize(), which checks and fills it.
        _applicationDelegateMap = new ConcurrentHashMap<String, LXBaseApplicationDelegate>();
        Initialize();
    }

    @Override
    public void onTerminate() {
        Release();
        super.onTerminate();
    }

    /**
     * Releases every stored delegate, in map order rather than registration order, then empties
     * the map. A second call finds nothing to release.
     */
    @CallSuper
    public void Release() {
        if(_applicationDelegateMap != null) {
            for (LXBaseApplicationDelegate Delegate : _applicationDelegateMap.values()) {
                Delegate.Release();
            }
            _applicationDelegateMap.clear();
        }
    }

    @CallSuper
    public boolean Initialize() {
        try {
            // getPackageName() is overridden and only set below, so ask the base context
            PackageInfo packageInfo = getPackageManager().getPackageInfo(super.getPackageName(), 0);
            _packageName = packageInfo.packageName;
            _packageVersion = packageInfo.versionName;
            _packageVersionCode = packageInfo.versionCode;
            _androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(super.getPackageName(), PackageManager.GET_META_DATA);
            // The metadata entry holds a resource id of a string array of delegate class names. If
            // the entry is absent, getInt gives 0 and the lookup throws. The outer catch then
            // returns false with no delegates loaded.
            String[] ApplicationDelegateList = getResources().getStringArray(appInfo.metaData.getInt("com.cydabex.ApplicationDelegate"));

            if((ApplicationDelegateList != null) && (ApplicationDelegateList.length > 0)) {
                for(int i = 0; i < ApplicationDelegateList.length; i++) {
                    Class ApplicationDelegate = null;
                    try {
                        ApplicationDelegate = Class.forName(ApplicationDelegateList[i]);
                    } catch (ClassNotFoundException e) {
                    }
                    if (ApplicationDelegate == null) {
                        Log.println(Log.WARN, "CYDABEX", "[LXApplication] (Initialize) ApplicationDelegate : " + ApplicationDelegateList[i] + " not found");
                        continue;
                    }

                    Class Superclass = ApplicationDelegate.getSuperclass();

                    // Only direct subclasses are accepted. A class extending another delegate
                    // subclass is skipped with a warning.
                    if(!Superclass.equals(LXBaseApplicationDelegate.class)) {
                        Log.println(Log.WARN, "CYDABEX", "[LXApplication] (Initialize) ApplicationDelegate : " + ApplicationDelegateList[i] + " not delegate");
                        continue;
                    }

                    // A name listed twice creates and initializes its delegate only once.
                    if(_applicationDelegateMap.containsKey(ApplicationDelegateList[i])) continue;

                    // Needs an accessible no-arg constructor. A throw here ends the loop, but
                    // delegates already stored stay in the map.
                    LXBaseApplicationDelegate Delegate = (LXBaseApplicationDelegate)ApplicationDelegate.newInstance();
                    // A delegate whose Initialize() fails is still stored, so it still gets
                    // Release().
                    if(!Delegate.Initialize()) Log.println(Log.WARN, "CYDABEX", "[LXApplication] (Initialize) ApplicationDelegate : " + ApplicationDelegateList[i] + " fail");
                    _applicationDelegateMap.put(ApplicationDelegateList[i], Delegate);
                }
            }

            Log.println(Log.INFO, "CYDABEX", "[LXApplication] (Initialize) ok");
            return true;
        } catch (Exception e) {
            Log.println(Log.ERROR, "CYDABEX", "[LXApplication] (Initialize) error : " + e.getMessage());
            return false;
        }
    }
}
