// Stand-in for the Unity engine's player, which cannot be had here: only the activity that the
// engine runs in, which this SDK reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
