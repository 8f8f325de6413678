// Stand-in for the Xiaomi game SDK's entry point, which cannot be had here: init only logs the
// app id it is given.
package com.xiaomi.ggsdk;

import android.util.Log;

public class MiGlobalGameSdk {
    public static void init(String appId) {
        Log.println(Log.INFO, "MiGlobalGameSdk", "init " + appId);
    }
}
