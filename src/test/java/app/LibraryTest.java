/*
 * Robolectric unit tests for shared library code. They cover AuthToken's value equality and text
 * form, which network types NetworkChecker accepts, the no-op HTTP/2 stream listener, and AppApi's
 * blocking GET against a local MockWebServer.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.auth.AuthToken;
import app.core.AppApi;
import app.core.NetworkChecker;
import app.http2.StreamListener;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void authTokensAreEqualByTheirToken() {
        AuthToken token = new AuthToken("abc");
        assertEquals(new AuthToken("abc"), token);
        assertEquals(new AuthToken("abc").hashCode(), token.hashCode());
        assertNotEquals(new AuthToken("xyz"), token);
        assertFalse(token.equals(null));
        // Two null tokens count as equal, so equality on the token is null-safe.
        assertEquals(new AuthToken(null), new AuthToken(null));
        assertEquals("AuthToken{token=abc}", token.toString());
    }

    @Test
    public void networkIsAvailableOnMobileAndWifiOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkChecker checker = new NetworkChecker(context);
        // Each type is set as the active network in turn: mobile and Wi-Fi count, ethernet does
        // not.
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        boolean[] available = {true, true, false};
        for (int i = 0; i < types.length; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(available[i], checker.isNetworkAvailable());
        }
        // Having no active network at all also gives false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(checker.isNetworkAvailable());
    }

    @Test
    public void noopListenerSkipsPastTheFrame() throws Exception {
        Buffer source = new Buffer().writeUtf8("framenext");
        // The listener consumes the frame's 5 bytes, the text frame, and reports true, leaving the
        // following data unread.
        assertTrue(StreamListener.NOOP.onData(3, source, 5, false));
        assertEquals("next", source.readUtf8());
    }

    @Test
    public void httpGetReturnsBodyAndTypeOrEmptyValues() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"));
        server.start();
        String base = "http://localhost:" + server.getPort();

        Map<String, String> result = AppApi.executeHttpGet(base + "/guide/a b");
        assertEquals("hello", result.get("body"));
        assertEquals("text/plain", result.get("type"));
        // The space in the path reaches the server encoded as %20.
        assertEquals("/guide/a%20b", server.takeRequest().getPath());

        // After shutdown the connection fails, and executeHttpGet answers with an empty body and
        // type instead of throwing.
        server.shutdown();
        Map<String, String> failed = AppApi.executeHttpGet(base + "/guide");
        assertEquals("", failed.get("body"));
        assertEquals("", failed.get("type"));
    }
}
