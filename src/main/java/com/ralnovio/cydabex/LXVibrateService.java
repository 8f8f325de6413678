/*
 * Plays short haptic patterns on the device vibrator. Named presets either call start with a
 * duration and strength, or pass timing and amplitude arrays straight to the array form of
 * procStart. The int form of procStart turns one duration into arrays that suit the device. The
 * array form cancels a pattern still thought to be running, stamps _startTick, and picks the
 * waveform call allowed by the API level and amplitude support. The shared instance is made
 * through LXSystemUtil.makeServiceObject, so the LXSystemUtil singleton must exist before
 * getSingleton is first called.
 */
package com.ralnovio.cydabex;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.cydabex.LXBaseService;

public class LXVibrateService extends LXBaseService {

    private static LXVibrateService _singleton = null;

    /**
     * Only a non-null result is cached; a failed construction is retried on the next call.
     */
    public static LXVibrateService getSingleton() {
        if (_singleton == null) {
            _singleton = LXSystemUtil.getSingleton().makeServiceObject(LXVibrateService.class);
        }
        return _singleton;
    }

    /**
     * API 23 and up use the typed getSystemService lookup, older releases the service name. Either
     * can yield null, which procStart checks before any use.
     */
    public LXVibrateService(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _vibrator = _context.getSystemService(Vibrator.class);
        } else {
            _vibrator = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Zero makes the first call's cancel check false, since 0 plus any pattern length is far
        // below the current time.
        _startTick = 0;
    }

    /**
     * Each single-segment preset gives a duration in ms, then an amplitude on the 1..255 scale;
     * light and selection are identical (20 ms at 40).
     */
    public void vibrate_light() {
        start(20, 40);
    }

    public void vibrate_medium() {
        start(40, 120);
    }

    public void vibrate_heavy() {
        start(80, 250);
    }

    public void vibrate_selection() {
        start(20, 40);
    }

    /**
     * The arrays alternate pause and pulse: here 0 ms silent, 20 ms at 40, 20 ms silent, then 80
     * ms at 250. Zero amplitudes sit on the even slots, so devices that ignore amplitudes and read
     * the timings as off/on pairs play the same rhythm.
     */
    public void vibrate_success() {
        long[] values = {0,20,20,80}; // timings (ms)
        int[] amplitudes = {0,40,0,250}; // strength
        procStart(values, amplitudes, -1);
    }

    public void vibrate_warning() {
        long[] values = {0,80,20,120};
        int[] amplitudes = {0,250,0,120};
        procStart(values, amplitudes, -1);
    }

    public void vibrate_failure() {
        long[] values = {0,40,20,40,20,80,20,20};
        int[] amplitudes = {0,120,0,120,0,250,0,40};
        procStart(values, amplitudes, -1);
    }

    /**
     * A repeat of -1 plays the pattern once; a non-negative value is the index to loop back to.
     */
    public boolean start(int milliseconds) {
        return start(milliseconds, 0, -1);
    }

    public boolean start(int milliseconds, int amplitude) {
        return start(milliseconds, amplitude, -1);
    }

    public boolean start(int milliseconds, int amplitude, int repeat) {
        return procStart(milliseconds, amplitude, repeat);
    }

    private boolean procStart(int milliseconds, int amplitude, int repeat) {
        boolean result;
        // An amplitude of 0 plays the device's default strength. Devices without amplitude control,
        // and pre-O devices, get a two-step timing pattern with zero amplitudes: no pause, then the
        // vibration. Only the timings are used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_vibrator.hasAmplitudeControl()) {
                long[] values = {milliseconds};
                int[] amplitudes = {amplitude == 0 ? VibrationEffect.DEFAULT_AMPLITUDE : amplitude};
                result = procStart(values, amplitudes, repeat);
            }
            else {
                long[] values = {0,milliseconds};
                int[] amplitudes = {0,0};
                result = procStart(values, amplitudes, repeat);
            }
        }
        else {
            long[] values = {0,milliseconds};
            int[] amplitudes = {0,0};
            result = procStart(values, amplitudes, repeat);
        }
        return result;
    }

    private boolean procStart(long[] values, int[] amplitudes, int repeat) {
        boolean result = false;
        if (_vibrator != null && _vibrator.hasVibrator()) {
            long wait = 0;
            for (long val : values) wait += val;
            for (int val : amplitudes) wait += val;
            // When the previous pattern's estimated end (_startTick plus wait) is still in the
            // future, that pattern is cancelled, so the new one replaces it rather than
            // overlapping.
            if (_startTick + wait > System.currentTimeMillis()) {
                _vibrator.cancel();
            }
            _startTick = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (_vibrator.hasAmplitudeControl()) {
                    _vibrator.vibrate(VibrationEffect.createWaveform(values, amplitudes, repeat));
                } else {
                    // Without amplitude control only the timings are used, read as alternating off
                    // and on durations that start with off.
                    _vibrator.vibrate(VibrationEffect.createWaveform(values, repeat));
                }
            }
            else {
                // The pre-O call takes the same off/on timing array and ignores amplitudes.
                _vibrator.vibrate(values, repeat);
            }
            // True only means a vibrator exists and the request was issued.
            result = true;
        }
        return result;
    }

    private Vibrator _vibrator;
    private long _startTick;
}
