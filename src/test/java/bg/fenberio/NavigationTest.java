/*
 * Tests the WebViewClient and the bridge that WebViewActivity installs. It checks which links stay
 * in the WebView and update homeUrl, and which go to other apps. It also checks which load errors
 * open the no-internet screen, how that screen's retry and guard behave, and when the progress bar
 * shows. Each test starts online with a freshly launched app.
 */
package bg.fenberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.JsInterface;

import bg.fenberio.activity.NoInternetIntent;
import bg.fenberio.activity.WebViewActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // Set before the launch, so the app starts with Wi-Fi connected.
        setOnline(true);
        AppLauncher.launch();
        webView = WebViewActivity.webView;
        client = shadowOf(webView).getWebViewClient();
        // As on a phone: a link that no app takes throws ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        // Forgets the activities started during launch, so nextStarted sees only what the test
        // triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Fake main-frame GET request made with a gesture; only the URL varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Fake load error; only the code varies, and the description is fixed.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void portalLinksStayInTheWebViewOthersGoToAnotherApp() {
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // An installed browser that takes http and https view intents, so an outside link has
        // somewhere to open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // A portal subdomain stays in the WebView (false) and becomes homeUrl.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://news.webportal.example/a")));
        assertEquals("https://news.webportal.example/a", WebViewActivity.homeUrl);
        // The String overload treats the bare portal domain the same way.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webportal.example/b"));
        assertEquals("https://webportal.example/b", WebViewActivity.homeUrl);

        // A different domain that only ends in the portal's name is not the portal: it goes to the
        // browser as ACTION_VIEW, and the WebView skips it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://otherwebportal.example/x")));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://otherwebportal.example/x", out.getDataString());

        // No mail app is installed, so starting the mail intent fails and a toast reports it; the
        // link is still consumed.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@webportal.example")));
        assertEquals(app.getString(R.string.no_mail_installed), ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("geo:42.69,23.32?q=Sofia")));
        // The geo link becomes a maps URL: the part after ? comes first, then &ll= and the part
        // before it, so geo:42.69,23.32?q=Sofia gives ?q=Sofia&ll=geo:42.69,23.32.
        assertEquals("http://maps.google.com/maps/?q=Sofia&ll=geo:42.69,23.32", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("geo:42.69,23.32")));
        // With no query, the maps URL begins with ?& and holds only the ll part.
        assertEquals("http://maps.google.com/maps/?&ll=geo:42.69,23.32", nextStarted().getDataString());
        // The String overload converts geo links the same way.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:42.69,23.32"));
        assertEquals("http://maps.google.com/maps/?&ll=geo:42.69,23.32", nextStarted().getDataString());
    }

    @Test
    public void pageFailuresOpenTheNoInternetScreenOnce() {
        client.onReceivedError(webView, request("https://webportal.example/ajax/list"), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "https://webportal.example/logo.png");
        client.onReceivedError(webView, request("https://webportal.example/page"), error(WebViewClient.ERROR_FILE));
        // None of these three errors opens the no-internet screen, so the decision depends on both
        // the URL and the error code.
        assertNull(nextStarted());

        // A host lookup failure on a page does open it.
        client.onReceivedError(webView, request("https://webportal.example/page"), error(WebViewClient.ERROR_HOST_LOOKUP));
        Intent noInternet = nextStarted();
        assertEquals(NoInternetIntent.class.getName(), noInternet.getComponent().getClassName());
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://webportal.example/other");
        // While the screen is open, the guard blocks a second screen for another error.
        assertNull(nextStarted());

        ActivityController<NoInternetIntent> controller = Robolectric.buildActivity(NoInternetIntent.class, noInternet).setup();
        NoInternetIntent screen = controller.get();
        View retry = screen.findViewById(R.id.btn_retry);
        setOnline(false);
        // Offline, retry keeps the screen open.
        retry.performClick();
        assertFalse(screen.isFinishing());

        setOnline(true);
        // Retry loads whatever homeUrl holds at the moment of the press.
        WebViewActivity.homeUrl = "https://webportal.example/page";
        retry.performClick();
        assertTrue(screen.isFinishing());
        assertEquals("https://webportal.example/page", shadowOf(webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
        // Destroying the screen releases the guard.
        assertFalse(WebViewActivity.noInternetIntentActive);

        setOnline(false);
        // Offline, a portal link still stays in the WebView, but the no-internet screen opens at
        // once.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webportal.example/next")));
        assertEquals(NoInternetIntent.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        View progressBar = WebViewActivity.progressBar;
        client.onPageStarted(webView, "https://webportal.example/", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, "https://webportal.example/");
        assertEquals(View.GONE, progressBar.getVisibility());

        // Creating the no-internet screen sets the flag that hides the bar on the next page start
        // only.
        Robolectric.buildActivity(NoInternetIntent.class).setup();
        client.onPageStarted(webView, "https://webportal.example/", null);
        assertEquals(View.GONE, progressBar.getVisibility());
        client.onPageStarted(webView, "https://webportal.example/", null);
        // The flag has been used up, so the following start shows the bar again.
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        ((JsInterface) shadowOf(webView).getJavascriptInterface("FenberioApp")).hideProgressbar();
        // hideProgressbar posts its change to the main thread, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progressBar.getVisibility());
    }
}
