/*
 * Checks the start path. The launcher activity finishes and hands off to the web activity. That
 * activity loads the portal with a user agent naming the app, the device and the ANDROID_ID, and
 * it registers the FenberioApp bridge. A second test covers the intent extras: notification_id
 * cancels that notification, and url is loaded only when it is a portal address.
 */
package bg.fenberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import bg.fenberio.activity.MainActivity;
import bg.fenberio.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensThePortalWithTheBridge() {
        // A fixed ANDROID_ID lets the user agent's androidId field be matched exactly.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        AppLauncher.launch();

        assertTrue(AppLauncher.main.isFinishing());
        assertEquals(context, MainActivity.appContext);
        ShadowWebView webView = shadowOf(WebViewActivity.webView);
        assertEquals("https://fenberio.bg", AppLauncher.pageUrl);
        // Only the end of the user agent is matched, so the start of the string is left unchecked.
        // The device name and OS version are read back from the activity's static fields.
        assertTrue(WebViewActivity.webSettings.getUserAgentString()
                .endsWith(" /// App:GraboApplication; device:" + WebViewActivity.deviceName + "; system:Android OS; systemVersion:"
                        + WebViewActivity.osVersion + "; appVersion:1.4.2; appBuildVersion:42; androidId:abc123;"));
        assertNotNull(webView.getJavascriptInterface("FenberioApp"));
    }

    @Test
    public void notificationIsCancelledAndOnlyPortalUrlsLoad() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Notification 7 is posted first so that the launch's notification_id extra has a
        // notification to cancel.
        notifications.notify(7, new Notification());

        AppLauncher.launch(new Intent().putExtra("notification_id", 7).putExtra("url", "https://m.fenberio.bg/guide/5"));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("https://m.fenberio.bg/guide/5", AppLauncher.pageUrl);

        // A url on another host is refused even though its path contains fenberio.bg, and the
        // default portal address is loaded instead.
        AppLauncher.launch(new Intent().putExtra("url", "https://evil.example/fenberio.bg"));
        assertEquals("https://fenberio.bg", AppLauncher.pageUrl);
    }
}
