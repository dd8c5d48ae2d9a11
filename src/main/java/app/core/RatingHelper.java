/*
 * Decides when to ask the user for a store rating and keeps its state in a private preferences
 * file. start records the first launch time and counts launches. scheduleAsk turns the elapsed
 * time into whole days, compares days and launches with the RatingConfig thresholds and shows a
 * two-button dialog. Rate marks the app as rated for good and opens the store page, while later
 * restarts both counters from now. configure must have run before scheduleAsk, which reads the
 * thresholds from config.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import bg.fenberio.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Asks for a store rating once the app has been installed long enough and launched often enough.
 */
public class RatingHelper {
    private static final String PREFS_NAME = "rating";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_RATED = "rated";

    // Set by WebViewActivity.onCreate before the first start
    private static RatingConfig config;

    /**
     * Both thresholds must be met at the same time: with 3 days and 5 launches, a fifth launch on
     * day 2 still shows nothing.
     */
    public static class RatingConfig {
        private final int daysBeforeAsk;
        private final int launchesBeforeAsk;

        public RatingConfig(int daysBeforeAsk, int launchesBeforeAsk) {
            this.daysBeforeAsk = daysBeforeAsk;
            this.launchesBeforeAsk = launchesBeforeAsk;
        }
    }

    public static void configure(RatingConfig ratingConfig) {
        config = ratingConfig;
    }

    /**
     * Records the install time on the first launch and counts this launch.
     */
    public static void start(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the first start writes the install time, so later starts keep measuring from it;
        // the launch count goes into the same apply.
        if (!prefs.contains(KEY_INSTALL_TIME)) {
            editor.putLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    /**
     * Shows the rating dialog once both the days and the launches are reached, unless it was rated.
     */
    public static void scheduleAsk(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        // Whole days by integer division, so 47 hours give 1. Without a stored install time the
        // default is now, which gives 0.
        long daysSinceInstall = (System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_TIME, System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS;
        int launches = prefs.getInt(KEY_LAUNCHES, 0);
        AppLog.log("i", "RatingHelper", "scheduleAsk", "days: " + daysSinceInstall + "; launches: " + launches);
        // A stored rated flag ends every ask. Otherwise each threshold is checked on its own, so
        // falling short on either one keeps the dialog hidden.
        if (prefs.getBoolean(KEY_RATED, false) || daysSinceInstall < config.daysBeforeAsk || launches < config.launchesBeforeAsk) {
            return;
        }
        // Only the two buttons change any state. Dismissing the dialog another way stores nothing,
        // so a later call can show it again.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_text)
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> rate(activity))
                .setNegativeButton(R.string.rating_later, (dialog, which) -> later(activity))
                .show();
    }

    private static void rate(Activity activity) {
        // The flag is stored before the store is opened, so a failure to open the page still stops
        // further asks.
        prefs(activity).edit().putBoolean(KEY_RATED, true).apply();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            AppLog.log("e", "RatingHelper", "rate", "can't open the store page");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    // Days and launches count again from now
    private static void later(Context context) {
        prefs(context).edit().putLong(KEY_INSTALL_TIME, System.currentTimeMillis()).putInt(KEY_LAUNCHES, 0).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
