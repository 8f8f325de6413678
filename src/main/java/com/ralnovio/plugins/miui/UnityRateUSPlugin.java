/*
 * Shows the Mi Global Game SDK's rating dialog. The shared instance is built through
 * LXSystemUtil.makePluginObject, which calls loadPlugin: that runs the base loading and then
 * initializes the SDK, and a failed base load makes the factory return null. Each showDialog call
 * builds and shows a fresh dialog. The dialog is kept in _ratingDialog so the Close handler can
 * dismiss it.
 */
package com.ralnovio.plugins.miui;

import android.app.Dialog;
import android.content.Context;

import com.ralnovio.cydabex.LXSystemUtil;
import com.cydabex.LXBasePlugin;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.ui.RatingDialogBuilder;

public class UnityRateUSPlugin extends LXBasePlugin {

    private static UnityRateUSPlugin _singleton = null;

    public static UnityRateUSPlugin getSingleton() {
        if (_singleton == null) {
            _singleton = LXSystemUtil.getSingleton().makePluginObject(UnityRateUSPlugin.class);
        }
        return _singleton;
    }

    public UnityRateUSPlugin(Context context) {
        super(context);
    }



    @Override
    public boolean loadPlugin() {
        // The SDK is initialized only after the base plugin has loaded.
        if (!super.loadPlugin()) return false;
        MiGlobalGameSdk.init("YOUR_MI_GAME_APP_ID");
        return true;
    }



    public void showDialog(String dialogTitle) {
        // Passes empty content, so only the title is supplied.
        procShowDialog(dialogTitle, "");
    }

    public void showDialog(String dialogTitle, String dialogContent) {
        procShowDialog(dialogTitle, dialogContent);
    }

    private void procShowDialog(String dialogTitle, String dialogContent) {
        // Only one dialog is kept: a previous one that is still visible is dismissed before the
        // new one replaces the reference.
        if (_ratingDialog != null && _ratingDialog.isShowing()) {
            _ratingDialog.dismiss();
            _ratingDialog = null;
        }

        // The dialog is non-cancelable, so the Close option is the way to dismiss it, and its
        // listener also clears _ratingDialog.
        RatingDialogBuilder ratingDialogBuilder = new RatingDialogBuilder(_context)
            .setCancelable(false)
            .setTitle(dialogTitle)
            .setContent(dialogContent)
            .setFirstOptionTitle("Feedback")
            .setSecondOptionTitle("Close")
            .hideFirstOption()
            .setFirstOptionListener(view -> RatingDialogBuilder.jumpToFeedback(_context))
            .setSecondOptionListener(view -> {
                // The handler reads the field rather than a captured local, so it dismisses
                // whichever dialog is current when Close is tapped.
                _ratingDialog.dismiss();
                _ratingDialog = null;
            });

        _ratingDialog = ratingDialogBuilder.show();
    }

    /**
     * Null before the first dialog and after Close.
     */
    private Dialog _ratingDialog;

}
