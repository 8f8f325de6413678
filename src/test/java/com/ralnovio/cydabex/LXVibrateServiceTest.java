package com.ralnovio.cydabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import com.cydabex.LXMainActivity;
import com.cydabex.SdkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.util.List;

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
        // Without amplitude control a preset is a pattern of a 0 ms wait, then on and off times:
        // success buzzes 20, pauses 20, buzzes 80.
        assertPattern(service::vibrate_light, 0, 20);
        assertPattern(service::vibrate_medium, 0, 40);
        assertPattern(service::vibrate_heavy, 0, 80);
        assertPattern(service::vibrate_selection, 0, 20);
        assertPattern(service::vibrate_success, 0, 20, 20, 80);
        assertPattern(service::vibrate_warning, 0, 80, 20, 120);
        assertPattern(service::vibrate_failure, 0, 40, 20, 40, 20, 80, 20, 20);
        assertPattern(() -> assertTrue(service.start(300)), 0, 300);
        assertPattern(() -> assertTrue(service.start(300, 100, 0)), 0, 300);
        assertEquals(0, vibrator.getRepeat());
    }

    @Test
    public void amplitudeControlPlaysTheDurationAsOneStep() throws Exception {
        vibrator.setHasAmplitudeControl(true);
        // With amplitude control the same preset is one 80 ms step, with no leading 0.
        assertPattern(service::vibrate_heavy, 80);
        // Heavy uses amplitude 250 of 255; the shadow stores it scaled to 0..1, about 0.98.
        assertEquals(250 / 255f, lastStep().getAmplitude(), 0);
        assertPattern(() -> service.start(300), 300);
        assertEquals(VibrationEffect.DEFAULT_AMPLITUDE, lastStep().getAmplitude(), 0);
    }

    private static StepSegment lastStep() throws Exception {
        // ShadowVibrator keeps the segments in a private static list, read by reflection; the last
        // one belongs to the latest vibration.
        Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        segments.setAccessible(true);
        List<?> list = (List<?>) segments.get(null);
        return (StepSegment) list.get(list.size() - 1);
    }

    @Test
    public void aVibrationStillRunningIsCancelledByTheNext() {
        service.vibrate_light();
        assertFalse(vibrator.isCancelled());
        // Light lasts 20 ms but the clock has not moved, so it is still playing when heavy cancels
        // it.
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
