/*
 * Checks when the rate-the-app alert appears. Ten launches on the same day are not enough, and a
 * launch after eight more days shows the alert. Its positive button opens the store page, and
 * after that no new alert is made.
 */
package bg.fenberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import bg.fenberio.activity.WebViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that RatingHelper reads the test's clock
@Config(instrumentedPackages = "app.core")
public class RatingTest {

    @Test
    public void asksAfterSevenDaysAndTenLaunchesUntilRated() {
        for (int launch = 1; launch <= 10; launch++) {
            AppLauncher.launch();
        }
        // Ten launches with no time passed show no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Advancing the main looper by eight days also moves the clock that the instrumented
        // rating code reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(8));
        WebViewActivity activity = AppLauncher.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Clicking the positive button starts an ACTION_VIEW intent for the app's market details
        // page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=bg.fenberio", store.getDataString());

        AppLauncher.launch();
        // After the rating, a further launch makes no new alert, so the latest alert is still the
        // one that was clicked.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
