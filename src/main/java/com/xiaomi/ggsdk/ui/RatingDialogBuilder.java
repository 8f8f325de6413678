/*
 * Builds and shows a five-star rating dialog. Callers chain setters that only record text,
 * listeners and hide flags, then call show(), which creates the dialog through CommonDialog and
 * has initDialog copy those recorded values onto its views. Setters therefore matter only when
 * called before show(), because nothing re-reads the fields afterwards. Tapping a star locks both
 * option buttons and highlights stars up to the tapped one, and half a second later the dialog
 * closes and the store page or the feedback screen opens, depending on the star's index. Either
 * option button instead closes the dialog at once and forwards the click to the caller's listener.
 */
package com.xiaomi.ggsdk.ui;

import sdk.ui.widget.dialog.CommonDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.ggsdk.R;

import java.lang.ref.WeakReference;

@Keep
public class RatingDialogBuilder {
    /**
     * initDialog fills exactly this many star slots, and both drawable arrays hold the same count,
     * so an index valid in mScores is valid in them too.
     */
    public static final int SCORE_COUNT = 5;

    /**
     * Used for resource lookups, dialog creation and the later navigation, and held for as long as
     * the builder lives.
     */
    public Context mContext;

    public CharSequence mTitle;
    public CharSequence mContent;
    public CharSequence mFirstOptionTitle;
    public CharSequence mSecondOptionTitle;
    public View.OnClickListener mFirstOptionListener;
    public View.OnClickListener mSecondOptionListener;
    public boolean mHideTitleTv = false;
    public boolean mHideContentTv = false;
    public boolean mHideFirstOption = false;
    public boolean mHideSecondOption = false;
    public boolean mCancelable = true;

    public int[] mImgResArray;
    public int[] mImgResSelectedArray;
    /**
     * Zero-based index of the tapped star, -1 until a tap; dismissAndNavigate skips navigation
     * while it stays -1.
     */
    public int mSelectedPos = -1;
    /**
     * These stay null until show() runs initDialog, and ScoreClickListener disables both buttons
     * once a star is tapped.
     */
    public TextView mFirstOptionBtn;
    public TextView mSecondOptionBtn;

    public ImageView[] mScores;

    public RatingDialogBuilder(@NonNull Context context) {
        mContext = context;
    }

    public RatingDialogBuilder hideContent() {
        this.mHideContentTv = true;
        return this;
    }

    public RatingDialogBuilder hideFirstOption() {
        this.mHideFirstOption = true;
        return this;
    }

    public RatingDialogBuilder hideSecondOption() {
        this.mHideSecondOption = true;
        return this;
    }

    public RatingDialogBuilder hideTitle() {
        this.mHideTitleTv = true;
        return this;
    }

    public RatingDialogBuilder setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
        return this;
    }

    public RatingDialogBuilder setContent(@StringRes int resId) {
        // The resource is resolved at once with mContext, so later configuration changes do not
        // alter the stored text.
        setContent(mContext.getText(resId));
        return this;
    }

    public RatingDialogBuilder setContent(CharSequence text) {
        this.mContent = text;
        return this;
    }

    public RatingDialogBuilder setFirstOptionListener(View.OnClickListener listener) {
        this.mFirstOptionListener = listener;
        return this;
    }

    public RatingDialogBuilder setFirstOptionTitle(@StringRes int resId) {
        setFirstOptionTitle(mContext.getText(resId));
        return this;
    }

    public RatingDialogBuilder setFirstOptionTitle(CharSequence text) {
        this.mFirstOptionTitle = text;
        return this;
    }

    public RatingDialogBuilder setSecondOptionListener(View.OnClickListener listener) {
        this.mSecondOptionListener = listener;
        return this;
    }

    public RatingDialogBuilder setSecondOptionTitle(@StringRes int resId) {
        setSecondOptionTitle(mContext.getText(resId));
        return this;
    }

    public RatingDialogBuilder setSecondOptionTitle(CharSequence text) {
        this.mSecondOptionTitle = text;
        return this;
    }

    public RatingDialogBuilder setTitle(@StringRes int resId) {
        setTitle(mContext.getText(resId));
        return this;
    }

    public RatingDialogBuilder setTitle(CharSequence text) {
        this.mTitle= text;
        return this;
    }

    /**
     * Must run on the main thread: it creates views, and the Handler built inside
     * ScoreClickListener binds to the calling thread's Looper.
     */
    @MainThread
    public Dialog show() {
        Dialog ratingDialog = new CommonDialog.Builder(mContext)
                .setGravity(Gravity.CENTER)
                .setContentLayout(R.layout.mi_gg_dialog_score_guide).create();

        // Views are bound and labelled before the dialog is displayed, so the first frame already
        // carries the caller's text.
        initDialog(ratingDialog);

        Window window = ratingDialog.getWindow();
        if (window != null) {
            // Dims what lies behind the dialog to 60 percent; skipped when the dialog has no
            // window.
            window.setDimAmount(0.6f);
        }

        ratingDialog.show();
        return ratingDialog;
    }

    private void initDialog(Dialog dialog){
        TextView titleTv = dialog.findViewById(R.id.titleTv);
        TextView contentTv = dialog.findViewById(R.id.contentTv);
        // Both arrays are rebuilt on every show(), so each dialog starts with all stars
        // unselected.
        mImgResArray = new int[]{R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal};
        mImgResSelectedArray = new int[]{R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected};
        mScores = new ImageView[SCORE_COUNT];
        mScores[0] = dialog.findViewById(R.id.score1);
        mScores[1] = dialog.findViewById(R.id.score2);
        mScores[2] = dialog.findViewById(R.id.score3);
        mScores[3] = dialog.findViewById(R.id.score4);
        mScores[4] = dialog.findViewById(R.id.score5);

        // All five stars share one listener, so its clicked flag spans the whole row and only the
        // first tap on any star counts.
        ScoreClickListener scoreClickListener = new ScoreClickListener(dialog);
        for (ImageView score : mScores) {
            score.setOnClickListener(scoreClickListener);
        }

        mFirstOptionBtn = dialog.findViewById(R.id.firstOption);
        mSecondOptionBtn = dialog.findViewById(R.id.secondOption);
        mFirstOptionBtn.setBackground(dialog.getContext().getDrawable(R.drawable.mi_gg_rating_dialog_btn_bg));
        mSecondOptionBtn.setBackground(dialog.getContext().getDrawable(R.drawable.mi_gg_rating_dialog_bottom_btn_bg));

        initScores();

        // A touch outside never closes the dialog, while back-key cancelling follows mCancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(mCancelable);

        if (mHideTitleTv) {
            titleTv.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mTitle)) {
            titleTv.setText(mTitle);
        }

        if (mHideContentTv) {
            contentTv.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mContent)) {
            contentTv.setText(mContent);
        }

        if (mHideFirstOption) {
            mFirstOptionBtn.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mFirstOptionTitle)) {
                mFirstOptionBtn.setText(mFirstOptionTitle);
            }
            // A click listener is attached only when the button is visible.
            mFirstOptionBtn.setOnClickListener(v -> handleFirstOption(dialog, v));
        }

        if (mHideSecondOption) {
            mSecondOptionBtn.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mSecondOptionTitle)) {
                mSecondOptionBtn.setText(mSecondOptionTitle);
            }
            mSecondOptionBtn.setOnClickListener(v -> handleSecondOption(dialog, v));
        }
    }

    private void initScores() {
        for (int i = 0; i < mScores.length; i++) {
            mScores[i].setImageResource(mImgResArray[i]);
        }
    }

    private void handleFirstOption(Dialog dialog, View v) {
        // The dialog is dismissed before the caller's listener runs, so a button still closes the
        // dialog even when no listener was set.
        dialog.dismiss();
        if (mFirstOptionListener != null) {
            mFirstOptionListener.onClick(v);
        }
    }

    private void handleSecondOption(Dialog dialog, View v) {
        dialog.dismiss();
        if (mSecondOptionListener != null) {
            mSecondOptionListener.onClick(v);
        }
    }


    // Marks the tapped star, then after a short delay closes the dialog and
    // opens the store for high ratings or the feedback screen for low ones.
    private class ScoreClickListener implements View.OnClickListener {
        public Handler handler;
        public WeakReference<Dialog> dialogRef;
        public boolean clicked;

        public ScoreClickListener(Dialog dialog) {
            dialogRef = new WeakReference<>(dialog);
            // Bound to the Looper of the thread running initDialog, so the delayed navigation runs
            // on that same thread.
            handler = new Handler();
        }

        @Override
        public void onClick(View v) {
            if (clicked) {
                return;
            }
            clicked = true;
            // Disabling the option buttons keeps them from firing during the wait before
            // navigation.
            mFirstOptionBtn.setClickable(false);
            mSecondOptionBtn.setClickable(false);

            // Finds the tapped view's position by identity; for example, tapping the third star
            // stops with i = 2.
            int i = 0;
            while (i < mScores.length && mScores[i] != v) {
                i++;
            }
            mSelectedPos = i;
            updateScores(v.getContext(), i);
            // The 500 ms delay lets the highlighted stars be seen before the dialog closes.
            handler.postDelayed(this::dismissAndNavigate, 500);
        }

        private void dismissAndNavigate() {
            // The dialog is held weakly; if it has already been collected, the dismiss is skipped
            // but navigation still happens.
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Index 3 or 4, meaning four or five stars, opens the store; index 0 to 2 opens
            // feedback.
            if (mSelectedPos > 2) {
                jumpToGooglePlay(mContext);
            } else if (mSelectedPos >= 0) {
                jumpToFeedback(mContext);
            }
        }
    }

    public static void jumpToFeedback(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    public static void jumpToGooglePlay(Context context){
        // Builds the store details URL from this app's own package name.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Restricts the intent to the store app's package; if no activity resolves it, a plain
        // ACTION_VIEW with the same URI lets any handler open the page.
        googlePlayIntent.setPackage("com.android.vending");
        if (googlePlayIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(googlePlayIntent);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void updateScores(Context context, int selectedIdx) {
        // Resets every star, then marks stars 0 through selectedIdx; for example, selectedIdx 2
        // selects the first three and leaves the last two normal.
        initScores();
        for (int i = 0; i <= selectedIdx; i++) {
            mScores[i].setImageResource(mImgResSelectedArray[selectedIdx]);
        }
    }
}
