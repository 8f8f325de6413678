package com.ralnovio.cydabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.cydabex.LXMainActivity;
import com.cydabex.SdkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class LXVibrateServiceTest {
    private LXVibrateService service;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() throws Exception {
        SdkState.reset();
        LXMainActivity activity = Robolectric.buildActivity(LXMainActivity.class).create().get();
        vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        service = LXVibrateService.getSingleton();
    }

    private void assertPattern(Runnable play, long... pattern) {
        play.run();
        assertArrayEquals(pattern, vibrator.getPattern());
    }

    @Test
    public void playsPresetsAndTimedVibrations() {
        assertPattern(service::vibrate_light, 20, 40);
        assertPattern(service::vibrate_medium, 40, 120);
        assertPattern(service::vibrate_heavy, 80, 250);
        assertPattern(service::vibrate_selection, 20, 40);
        assertPattern(service::vibrate_success, 0, 20, 20, 80);
        assertPattern(service::vibrate_warning, 0, 80, 20, 120);
        assertPattern(service::vibrate_failure, 0, 40, 20, 40, 20, 80, 20, 20);
        assertPattern(() -> assertTrue(service.start(300)), 300, 0);
        assertPattern(() -> assertTrue(service.start(300, 100, 0)), 300, 100);
        assertEquals(0, vibrator.getRepeat());
    }

    @Test
    public void amplitudeControlPlaysTheDurationAsOneStep() {
        vibrator.setHasAmplitudeControl(true);
        assertPattern(service::vibrate_heavy, 80);
    }

    @Test
    public void aVibrationStillRunningIsCancelledByTheNext() {
        service.vibrate_light();
        assertFalse(vibrator.isCancelled());
        service.vibrate_heavy();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void withoutVibratorNothingPlays() {
        vibrator.setHasVibrator(false);
        assertFalse(service.start(300));
        assertFalse(vibrator.isVibrating());
    }
}
