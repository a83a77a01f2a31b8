/*
 * Counts calls to showAfter in its own preferences file and, once the count reaches SHOW_AFTER,
 * builds a rating prompt with a star bar and three buttons. Each time the prompt is shown, a new
 * RuStore review wrapper is created, with this object as its callback. The positive button passes
 * the whole-star rating to rate, which marks the prompt done and picks e-mail or review. A review
 * failure lands in onReviewFailed, which acts only after rate has set reviewRequested. The setters
 * must be called before showAfter, because show reads the texts and the colour when it builds the
 * prompt.
 */
package com.selveno.qrscanner.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selveno.qrscanner.R;

/**
 * Asks for a rating once showAfter has been called SHOW_AFTER times, until the user rates or
 * chooses "never". Four or five stars go to RuStore's review flow, or to the app's RuStore page
 * where the flow cannot run; fewer stars open an e-mail to support. "Later" counts again from zero.
 */
public class FiveStarsDialog implements RuStoreReviewCallback {
    private static final String TAG = "FiveStarsDialog";
    private static final String PREFS = "five_stars";
    private static final String KEY_COUNT = "count";
    private static final String KEY_DONE = "done";
    /**
     * The count is saved before it is compared, so the fifth call shows the prompt; after "later"
     * resets it to 0, five more calls are needed.
     */
    private static final int SHOW_AFTER = 5;
    /**
     * Ratings 4 and 5 count as good; 0 to 3 go to e-mail, including 0 when no star was chosen.
     */
    private static final int GOOD_RATING = 4;

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences prefs;
    private RuStoreReviewManagerWrapper reviewManager;
    private String rateText;
    private int starColor;
    private String positiveText;
    private String negativeText;
    private String neverText;
    /**
     * Set when the user asked for the review, so that a failure of the request made while the
     * prompt was built does not open the store on its own.
     */
    private boolean reviewRequested;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setStarColor(int starColor) {
        this.starColor = starColor;
        return this;
    }

    public FiveStarsDialog setPositiveButtonText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public FiveStarsDialog setNegativeButtonText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public FiveStarsDialog setNeverButtonText(String neverText) {
        this.neverText = neverText;
        return this;
    }

    public void showAfter() {
        // Once done has been set, by rating or by "never", no counting or prompt happens again.
        if (prefs.getBoolean(KEY_DONE, false)) return;
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        // Closing the prompt without a button leaves the count at or above SHOW_AFTER, so every
        // later call shows the prompt again.
        if (count >= SHOW_AFTER) show();
    }

    private void show() {
        reviewManager = new RuStoreReviewManagerWrapper();
        // The wrapper starts preparing the review as soon as the prompt is built, before any star
        // is chosen.
        reviewManager.init(context.getApplicationContext(), this);

        TextView text = new TextView(context);
        text.setText(rateText);
        final RatingBar stars = new RatingBar(context);
        stars.setNumStars(5);
        // A step of 1 keeps the rating whole, so the int cast on the positive button loses
        // nothing.
        stars.setStepSize(1);
        stars.setProgressTintList(ColorStateList.valueOf(starColor));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(text);
        layout.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setView(layout)
                .setPositiveButton(positiveText, (dialog, which) -> rate((int) stars.getRating()))
                .setNegativeButton(negativeText, (dialog, which) -> prefs.edit().putInt(KEY_COUNT, 0).apply())
                .setNeutralButton(neverText, (dialog, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
                .show();
    }

    private void rate(int rating) {
        // Done is saved before anything is opened, so any rating ends the prompts, even one whose
        // follow-up fails.
        prefs.edit().putBoolean(KEY_DONE, true).apply();
        if (rating < GOOD_RATING) {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail))
                    .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            start(mail);
        } else {
            reviewRequested = true;
            if (reviewManager.isInitialized()) {
                reviewManager.launchReviewFlow();
            } else {
                // A wrapper that has not finished initialising is treated like a failed review,
                // which, with reviewRequested set, opens the store page.
                onReviewFailed();
            }
        }
    }

    private void start(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app for " + intent, e);
        }
    }

    @Override
    public void onReviewFinished() {
        Log.d(TAG, "Review finished");
    }

    @Override
    public void onReviewFailed() {
        // Failures reported before the user rated are ignored; the store page is opened only when
        // a RuStore link can be handled.
        if (reviewRequested && RuStoreUtils.canOpenRuStoreLink(context)) {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(RuStoreUtils.getAppStoreLink(context))));
        }
    }
}
