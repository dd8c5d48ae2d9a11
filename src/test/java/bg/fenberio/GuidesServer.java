/*
 * Starts a MockWebServer that serves HTTPS on port 443 with the key in the guides.p12 test
 * resource, so the app's fixed guides.example URLs reach it. It also gives tests a way to wait for
 * the app's background work.
 */
package bg.fenberio;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;

/**
 * An HTTPS server for guides.example on this machine: the hosts file of the test run maps the name
 * to 127.0.0.1, and the trust store of the test run holds the certificate in guides.p12.
 */
public final class GuidesServer {
    private GuidesServer() {
    }

    public static MockWebServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The resource must be on the test class path; the same password opens both the store and
        // its key.
        try (InputStream in = GuidesServer.class.getResourceAsStream("/guides.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        // The false flag makes the server answer requests directly instead of acting as a
        // tunnelling proxy.
        server.useHttps(ssl.getSocketFactory(), false);
        // 443 is the default HTTPS port, so URLs without a port land here; starting fails if the
        // port is already taken.
        server.start(443);
        return server;
    }

    /** Waits until the app's AsyncTasks have run, then runs what they posted to the main thread. */
    public static void awaitTasks() throws Exception {
        // The serial executor runs its tasks in order, so the marker ends after the app's tasks.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // Throws a TimeoutException after 30 seconds if an app task hangs.
        marker.get(30, TimeUnit.SECONDS);
        // Results that the tasks post to the main looper run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
