/*
 * Checks the device registration that a launch sends to the HTTPS test server. The request path
 * carries the device id, app version, phone model and SDK level. A stored preference flag records
 * the outcome, so the call is not repeated once it has succeeded.
 */
package bg.fenberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import bg.fenberio.activity.WebViewActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    /**
     * Preference key that the app writes after registering; the tests read it from
     * WebViewActivity.prefs.
     */
    private static final String FLAG = "android_id_sent_42";
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        // A fixed ANDROID_ID, so the expected path can name it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        server = GuidesServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void launchWithAnswer(String type, String body) throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", type).setBody(body));
        AppLauncher.launch(new Intent());
        // The registration runs as an AsyncTask, so its request and its result handling must
        // finish before any assertion.
        GuidesServer.awaitTasks();
    }

    @Test
    public void registersOncePerBuild() throws Exception {
        launchWithAnswer("application/json", "{\"status\":\"ok\"}");

        // The expected path has the spaces in the model name encoded as %20.
        assertEquals("/api/registerandroid/?noSessionStart=1&android_id=dev42&app_version=1.4.2&phone_model="
                + WebViewActivity.deviceName.replace(" ", "%20") + "&sdk_version=35", server.takeRequest().getPath());
        assertTrue(WebViewActivity.prefs.getBoolean(FLAG, false));

        AppLauncher.launch(new Intent());
        GuidesServer.awaitTasks();
        // The second launch finds the flag and sends nothing, so only one request reaches the
        // server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void onlyAnOkJsonAnswerSetsTheFlag() throws Exception {
        launchWithAnswer("application/json", "{\"status\":\"error\"}");
        // An answer whose status is not ok leaves the flag unset, so the next launch registers
        // again.
        assertFalse(WebViewActivity.prefs.contains(FLAG));

        launchWithAnswer("text/html", "{\"status\":\"ok\"}");
        // A non-JSON content type is ignored too, even with an ok body.
        assertFalse(WebViewActivity.prefs.contains(FLAG));

        launchWithAnswer("application/json", "<html>");
        assertTrue(WebViewActivity.prefs.contains(FLAG));
        // A JSON type whose body is not JSON stores the flag as false. The count of three shows
        // that every launch here sent a request.
        assertFalse(WebViewActivity.prefs.getBoolean(FLAG, true));
        assertEquals(3, server.getRequestCount());
    }
}
