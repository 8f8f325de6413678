package com.cydabex;

import android.app.Activity;
import android.os.Bundle;

import com.ralnovio.cydabex.LXSystemUtil;

/**
 * Main activity of a game that does not run on the Unity player: the system utility is created
 * with it.
 */
public class LXMainActivity extends Activity {
    /**
     * Last created instance; SdkState clears it between tests.
     */
    private static LXMainActivity _mainActivity = null;

    public static LXMainActivity getMainActivity() { return _mainActivity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _mainActivity = this;
        // The utility keeps this activity as its context, as LXSystemUtilTest checks.
        LXSystemUtil.getSingletonAndCreate(this);
    }
}
