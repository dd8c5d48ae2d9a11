/*
 * Drives the app's location paths under Robolectric: the page bridge's call for the current
 * position, the repeating alarm that the web activity arms on pause, and the POST that this alarm
 * sends to the guides server. knownPosition plants a last known fix on the shadow LocationManager,
 * so the code under test reads that fix and not a real provider. Each test grants permission only
 * partway through, so one call is seen first without access and then with it.
 */
package bg.fenberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import app.core.AppApiPost;
import app.core.JsInterface;

import bg.fenberio.activity.WebViewActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);

    /**
     * Each call replaces the last known fix for that one provider only. Giving GPS and network
     * fixes different times lets the test show which of the two is chosen.
     */
    private void knownPosition(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf(locations).setLastKnownLocation(provider, location);
    }

    @Test
    public void currentPositionGoesToThePage() {
        WebViewActivity activity = AppLauncher.launch();
        JsInterface bridge = (JsInterface) shadowOf(WebViewActivity.webView).getJavascriptInterface("FenberioApp");

        // Without the location permission the bridge call ends in a permission request with code
        // 1.
        bridge.getCurrentPosition();
        // Idling the main looper runs the work the bridge posted there before the assertions read
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is now granted but no fix is set yet, and the call shows the dialog whose
        // title is the location dialog title.
        bridge.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.location_dialog_title), ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());

        knownPosition(LocationManager.GPS_PROVIDER, 1.5, 2.5, 1000);
        knownPosition(LocationManager.NETWORK_PROVIDER, 42.69, 23.32, 2000);
        // The network fix has the later time (2000 against the GPS fix's 1000), and its
        // coordinates 42.69, 23.32 are the ones passed to setCoordinatesFromAndroid.
        bridge.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setCoordinatesFromAndroid('42.69', '23.32');", shadowOf(WebViewActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void pauseSetsTheAlarmAndResumeWakesThePage() {
        ActivityController<WebViewActivity> controller = AppLauncher.launch(new Intent());
        controller.pause();
        // Resuming after a pause loads a script that calls resumeWebview only if the page defines
        // it as a function.
        controller.resume();
        assertEquals("javascript: (function(){ if (typeof resumeWebview === 'function') resumeWebview(); })();",
                shadowOf(WebViewActivity.webView).getLastLoadedUrl());
        // The fullscreen flag is checked only after the looper advances by 100 ms, which lets any
        // delayed work posted on resume run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        controller.pause();

        // After two pauses there is still one scheduled alarm. It is a wakeup alarm that repeats
        // every 15 × 60 000 = 900 000 ms.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(15 * 60_000L, alarms.get(0).getIntervalMs());
    }

    @Test
    public void alarmPostsThePosition() throws Exception {
        // The fixed ANDROID_ID comes back as android_id in the POST body checked below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        MockWebServer server = GuidesServer.start();
        // One empty response is for the request sent on launch and one is for the alarm's POST.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        try {
            ActivityController<WebViewActivity> controller = AppLauncher.launch(new Intent());
            GuidesServer.awaitTasks();
            // Taking the launch request here means the later takeRequest reads the alarm's POST.
            server.takeRequest();
            controller.pause();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

            alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
            shadowOf(Looper.getMainLooper()).idle();
            GuidesServer.awaitTasks();
            // Without the location permission the alarm sends nothing, so the count stays at the
            // one launch request.
            assertEquals(1, server.getRequestCount());

            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            knownPosition(LocationManager.GPS_PROVIDER, 42.69, 23.32, 1000);
            alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
            shadowOf(Looper.getMainLooper()).idle();
            GuidesServer.awaitTasks();
            // With permission and a GPS fix, the alarm posts android_id, latitude and longitude as
            // a form to registerlocation with noSessionStart=1.
            RecordedRequest post = server.takeRequest();
            assertEquals("/api/registerlocation/?noSessionStart=1", post.getPath());
            assertEquals("android_id=dev42&latitude=42.69&longitude=23.32", post.getBody().readUtf8());

            // Each task sends its own url and body, even when both are made before either runs.
            server.enqueue(new MockResponse());
            server.enqueue(new MockResponse());
            AppApiPost first = new AppApiPost("https://guides.example/api/a", new FormBody.Builder().add("n", "1").build(), false);
            AppApiPost second = new AppApiPost("https://guides.example/api/b", new FormBody.Builder().add("n", "2").build(), false);
            first.execute();
            second.execute();
            // execute returns at once, so the test waits for the tasks before it reads the server.
            // The assertions expect the requests to arrive in the order of the execute calls.
            GuidesServer.awaitTasks();
            RecordedRequest a = server.takeRequest();
            RecordedRequest b = server.takeRequest();
            assertEquals("/api/a n=1", a.getPath() + " " + a.getBody().readUtf8());
            assertEquals("/api/b n=2", b.getPath() + " " + b.getBody().readUtf8());
        } finally {
            // Shutting down in finally frees the server even when an assertion fails.
            server.shutdown();
        }
        FormBody body = new FormBody.Builder().add("latitude", "1").build();
        // With the server shut down, this POST is expected to complete with an empty result within
        // 30 seconds and not to throw from get.
        assertEquals("", new AppApiPost("https://guides.example/api/registerlocation/", body, false).execute().get(30, TimeUnit.SECONDS));
    }
}
