/*
 * Checks RatingDialogBuilder on its own: each hide call sets its view to GONE, text setters take
 * string resource ids, and a dialog built with no further settings stays cancelable.
 */
package com.xiaomi.ggsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ggsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogBuilderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void hidesPartsAndTakesResourceTexts() {
        // One-element arrays let the lambda reach the dialog, which exists only once show returns,
        // and record a result, since captured locals must be effectively final.
        Dialog[] dialog = new Dialog[1];
        boolean[] showingWhenListened = {true};
        dialog[0] = new RatingDialogBuilder(activity)
                .hideTitle()
                .setContent(R.string.mi_gg_rating_title)
                .setFirstOptionTitle(R.string.mi_gg_rating_close)
                .setFirstOptionListener(view -> showingWhenListened[0] = dialog[0].isShowing())
                .hideSecondOption()
                .show();
        assertEquals(View.GONE, dialog[0].findViewById(R.id.titleTv).getVisibility());
        assertEquals(View.GONE, dialog[0].findViewById(R.id.secondOption).getVisibility());
        assertEquals(activity.getString(R.string.mi_gg_rating_title),
                ((TextView) dialog[0].findViewById(R.id.contentTv)).getText().toString());
        assertEquals(activity.getString(R.string.mi_gg_rating_close),
                ((TextView) dialog[0].findViewById(R.id.firstOption)).getText().toString());
        assertTrue(shadowOf(dialog[0]).isCancelable());

        // The builder dismisses before it calls the option's listener, so the listener finds the
        // dialog already not showing.
        dialog[0].findViewById(R.id.firstOption).performClick();
        assertFalse(dialog[0].isShowing());
        assertFalse(showingWhenListened[0]);

        // Hiding content and first option leaves the title visible, so each hide call touches only
        // its own view.
        Dialog noContent = new RatingDialogBuilder(activity).hideContent().hideFirstOption().show();
        assertEquals(View.GONE, noContent.findViewById(R.id.contentTv).getVisibility());
        assertEquals(View.GONE, noContent.findViewById(R.id.firstOption).getVisibility());
        assertEquals(View.VISIBLE, noContent.findViewById(R.id.titleTv).getVisibility());
    }
}
