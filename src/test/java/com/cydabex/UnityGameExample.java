/*
 * Runs the whole SDK path once under Robolectric and prints what a player would get: a vibration
 * pattern chosen by -Dpreset, a rating dialog with -Dtitle and -Dcontent, the stars lit after
 * clicking star -Dstar, and the activity started once the dialog's delay has passed. Creating the
 * Unity player activity comes first, since LXSystemUtilTest shows the system utility exists only
 * after that.
 */
package com.cydabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.cydabex.LXVibrateService;
import com.ralnovio.plugins.miui.UnityRateUSPlugin;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ggsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: does what the Unity engine does for this SDK. The application starts from the
 * manifest, the Unity player activity is created, and a game script calls the SDK by method name.
 * Inputs: -Dpreset, -Dtitle, -Dcontent, -Dstar (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() throws Exception {
        // A device has an ANDROID_ID; Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // The preset picks a method by reflection: the default success calls vibrate_success, and
        // a name with no such method fails with NoSuchMethodException.
        LXVibrateService.class.getMethod("vibrate_" + System.getProperty("preset", "success"))
                .invoke(LXVibrateService.getSingleton());
        System.out.println("vibration pattern (ms): "
                + Arrays.toString(shadowOf(activity.getSystemService(Vibrator.class)).getPattern()));

        UnityRateUSPlugin.getSingleton().showDialog(System.getProperty("title", "Rate us"),
                System.getProperty("content", "Do you like the game?"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog title: " + ((TextView) dialog.findViewById(R.id.titleTv)).getText());
        System.out.println("dialog content: " + ((TextView) dialog.findViewById(R.id.contentTv)).getText());

        int[] stars = {R.id.score1, R.id.score2, R.id.score3, R.id.score4, R.id.score5};
        // -Dstar counts from 1: star 3 clicks stars[2], which is R.id.score3, and a value outside
        // 1 to 5 throws ArrayIndexOutOfBoundsException.
        dialog.findViewById(stars[Integer.parseInt(System.getProperty("star", "5")) - 1]).performClick();
        StringBuilder lit = new StringBuilder("stars:");
        for (int id : stars) {
            ImageView star = dialog.findViewById(id);
            // A star counts as lit when its drawable came from the selected-star resource, so
            // clicking star 3 prints "stars: * * * . .".
            lit.append(shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.mi_gg_star_selected ? " *" : " .");
        }
        System.out.println(lit);

        // The dialog acts on a star only after a 500 ms delay on the main looper, so time is moved
        // on by that much before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("dialog showing: " + dialog.isShowing());
        System.out.println("started: " + intent.getAction() + " " + intent.getData() + " "
                + (intent.getComponent() != null ? intent.getComponent().getClassName() : "package=" + intent.getPackage()));
    }
}
