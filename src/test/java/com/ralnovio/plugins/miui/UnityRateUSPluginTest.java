/*
 * Drives the rating dialog through the plugin singleton against LXMainActivity and checks what it
 * shows, how stars light, and what a star click starts after the dialog's delay. Each test resets
 * the SDK's statics and creates a fresh activity first, and intents started by the plugin are read
 * from that activity's shadow queue.
 */
package com.ralnovio.plugins.miui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydabex.LXMainActivity;
import com.cydabex.SdkState;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ui.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityRateUSPluginTest {
    private static final int[] STARS = {R.id.score1, R.id.score2, R.id.score3, R.id.score4, R.id.score5};
    /**
     * The plugin opens this page either in the com.android.vending package or, when nothing
     * resolves there, with no package set.
     */
    private static final Uri STORE_PAGE = Uri.parse("https://play.google.com/store/apps/details?id=com.cydabex");

    private LXMainActivity activity;
    private UnityRateUSPlugin plugin;

    @Before
    public void setUp() throws Exception {
        SdkState.reset();
        activity = Robolectric.buildActivity(LXMainActivity.class).create().get();
        plugin = UnityRateUSPlugin.getSingleton();
    }

    private Dialog show(String title, String content) {
        plugin.showDialog(title, content);
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private static int litStars(Dialog dialog) {
        int lit = 0;
        for (int id : STARS) {
            ImageView star = dialog.findViewById(id);
            // A star is lit when its drawable was created from the selected-star resource; any
            // other drawable counts as unlit.
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.mi_gg_star_selected) lit++;
        }
        return lit;
    }

    @Test
    public void showsTheRatingDialog() {
        // The game SDK's init has already run with this app id by the time the plugin exists, and
        // shows only as a log line.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("init YOUR_MI_GAME_APP_ID")));
        Dialog dialog = show("Rate us", "Do you like the game?");
        assertTrue(dialog.isShowing());
        assertEquals("Rate us", text(dialog, R.id.titleTv).toString());
        assertEquals("Do you like the game?", text(dialog, R.id.contentTv).toString());
        // The dialog offers just one option, Close, and back or an outside touch cannot cancel it.
        assertEquals(View.GONE, dialog.findViewById(R.id.firstOption).getVisibility());
        assertEquals("Close", text(dialog, R.id.secondOption).toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(0, litStars(dialog));
    }

    @Test
    public void highStarOpensTheStoreAppAfterAPause() {
        // Registering an activity for the view intent limited to com.android.vending makes that
        // package resolve, so the plugin aims the intent at it.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, STORE_PAGE).setPackage("com.android.vending"), store);
        Dialog dialog = show("Rate us", "Do you like the game?");

        dialog.findViewById(R.id.score5).performClick();
        assertEquals(5, litStars(dialog));
        // Once a star is clicked both options stop taking clicks for the rest of the wait.
        assertFalse(dialog.findViewById(R.id.firstOption).isClickable());
        assertFalse(dialog.findViewById(R.id.secondOption).isClickable());
        // The action waits 500 ms: at 499 ms the dialog is still up, and one more millisecond
        // dismisses it and starts the intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(dialog.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(STORE_PAGE, intent.getData());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void starsChooseBetweenStorePageAndFeedbackOnce() {
        Dialog dialog = show("Rate us", "Do you like the game?");
        dialog.findViewById(R.id.score4).performClick();
        // The second star click is ignored: four stars stay lit and only one activity starts, so
        // each dialog takes one choice.
        dialog.findViewById(R.id.score1).performClick();
        assertEquals(4, litStars(dialog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(STORE_PAGE, intent.getData());
        // Nothing resolves for the store package here, so the page is opened with no package and
        // the system picks the handler.
        assertNull(intent.getPackage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog = show("Rate us", "Do you like the game?");
        // Three stars lead to the feedback screen rather than the store page, so the split falls
        // between three and four.
        dialog.findViewById(R.id.score3).performClick();
        assertEquals(3, litStars(dialog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dialog.isShowing());
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeDismissesAndShowingAgainReplaces() {
        Dialog first = show("Rate us", "Do you like the game?");
        Dialog second = show("Rate us again", "Still there?");
        // Showing again dismisses the earlier dialog, so at most one is up at a time.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        second.findViewById(R.id.secondOption).performClick();
        assertFalse(second.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With only a title given, the content falls back to the rating-content string resource.
        plugin.showDialog("Title only");
        Dialog titleOnly = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mi_gg_rating_content), text(titleOnly, R.id.contentTv).toString());
    }
}
