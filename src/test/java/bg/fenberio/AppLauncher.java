/*
 * Test helper that replays a cold start. It resets WebViewActivity's static state, then runs
 * MainActivity with a launcher intent. It takes the intent MainActivity started and drives
 * WebViewActivity through its lifecycle, recording the URL loaded during onCreate.
 */
package bg.fenberio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import bg.fenberio.activity.MainActivity;
import bg.fenberio.activity.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the launcher intent to MainActivity, then the WebViewActivity it opens. */
public final class AppLauncher {
    public static MainActivity main;
    /** The page that WebViewActivity loaded on create. */
    public static String pageUrl;

    private AppLauncher() {
    }

    public static ActivityController<WebViewActivity> launch(Intent launchIntent) {
        // The app keeps its state in static fields; each test starts from a fresh process.
        WebViewActivity.homeUrl = "https://fenberio.bg";
        WebViewActivity.firstStart = true;
        WebViewActivity.ratingAskPending = true;
        WebViewActivity.noInternetShown = false;
        WebViewActivity.noInternetIntentActive = false;
        WebViewActivity.locationTracker = null;
        // Action and category are set on the intent the caller passes in, so extras a test put on
        // it travel through MainActivity.
        launchIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, next).create();
        // Read right after create, before start and resume can load something else.
        pageUrl = shadowOf(WebViewActivity.webView).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
        // Idling runs the work posted to the main thread during startup before the test inspects
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static WebViewActivity launch() {
        return launch(new Intent()).get();
    }
}
