/*
 * Sets the SDK's static singletons and current activities back to null by reflection; the tests
 * call reset in @Before so that each test builds its own.
 */
package com.cydabex;

import com.ralnovio.cydabex.LXSystemUtil;
import com.ralnovio.cydabex.LXVibrateService;
import com.ralnovio.plugins.miui.UnityRateUSPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/** Clears the SDK's singletons, which outlive a test in Robolectric's shared sandbox. */
public class SdkState {
    public static void reset() throws ReflectiveOperationException {
        for (Class<?> clazz : new Class<?>[] {LXSystemUtil.class, LXVibrateService.class, UnityRateUSPlugin.class}) {
            clear(clazz, "_singleton");
        }
        clear(LXMainActivity.class, "_mainActivity");
        UnityPlayer.currentActivity = null;
    }

    private static void clear(Class<?> clazz, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared in that very class, and set with a null
        // object works only on a static field.
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
