/*
 * Checks where the system utility gets its context: from LXMainActivity when that is created, or
 * from the Unity player activity, whose creation alone makes the singleton appear.
 */
package com.ralnovio.cydabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.provider.Settings;


import com.cydabex.LXMainActivity;
import com.cydabex.SdkState;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LXSystemUtilTest {
    @Before
    public void setUp() throws Exception {
        SdkState.reset();
    }

    @Test
    public void mainActivityCreatesTheSystemUtilWithItself() {
        // This ID is the one the last two assertions expect, directly and as the hash ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        LXMainActivity activity = Robolectric.buildActivity(LXMainActivity.class).create().get();
        assertSame(activity, LXMainActivity.getMainActivity());

        // getSingleton returns null until an activity has made the utility, as the second test
        // shows.
        LXSystemUtil util = LXSystemUtil.getSingleton();
        assertSame(activity, util.getContext());
        assertEquals("com.cydabex", util.getPackageName());
        assertEquals("1.0", util.getPackageVersion());
        assertEquals(1, util.getPackageVersionCode());
        assertEquals("9774d56d682e549c", util.getAndroidID());
        assertEquals("cf95dc53f383f9a836fd749f3ef439cd", util.getAndroidHashID());
    }

    @Test
    public void unityStartIsFoundOnceThePlayerActivityExists() {
        // Without the reset in @Before this would see the utility left by an earlier test.
        assertNull(LXSystemUtil.getSingleton());
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertSame(activity, LXSystemUtil.getSingleton().getContext());
    }
}
