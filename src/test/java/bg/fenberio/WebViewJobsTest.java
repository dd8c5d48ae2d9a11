/*
 * Exercises the web activity's work with the page: sharing a guide, the file chooser, the camera
 * and location rationale dialogs, hardware keys, and the WebChromeClient's geolocation prompt and
 * console log. Each test starts from a fresh launch in the @Before method. That method keeps the
 * activity, its static WebView and the chrome client, which the tests call directly. Permission
 * states are set on the application shadow just before each call, so one test can reach both the
 * denied branch and the granted branch.
 */
package bg.fenberio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import app.core.JsInterface;

import bg.fenberio.activity.WebViewActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the location dialog's day reads the test's clock
@Config(instrumentedPackages = "bg.fenberio.activity")
public class WebViewJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity activity;
    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        activity = AppLauncher.launch();
        webView = WebViewActivity.webView;
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void shareGuideOpensAChooser() {
        ((JsInterface) shadowOf(webView).getJavascriptInterface("FenberioApp")).shareGuide("Title", "guide/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Сподели чрез", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://guides.example/guide/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileChooserHandsThePickedItemToThePage() {
        // Each slot holds what one chooser callback received, so the result can be read after the
        // lambda has run.
        Uri[][] answers = new Uri[2][];
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the chooser is refused with false, and a permission
        // request with code 2 is made instead.
        assertFalse(chrome.onShowFileChooser(webView, uris -> answers[0] = uris, null));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the newest start is the permission request, not a chooser
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With storage and camera granted, the chooser is started for result with code 4. A picked
        // content uri reaches the callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(webView, uris -> answers[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, answers[0]);

        // The slot is preset to an empty array, so the null read after a cancelled pick shows that
        // the callback really was called with null.
        answers[1] = new Uri[0];
        chrome.onShowFileChooser(webView, uris -> answers[1] = uris, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers[1]);
    }

    @Test
    public void permissionDialogsAndResults() {
        // Yes on the camera rationale closes the dialog and requests permission with code 3, while
        // No only closes it.
        activity.showCameraRationale();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.camera_dialog_title), ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        assertEquals(app.getString(R.string.camera_dialog_text), ((TextView) dialog.findViewById(R.id.txt_dia2)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.showCameraRationale();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());

        // A denied location result for request code 1 shows the no-permission toast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_location_permission), ShadowToast.getTextOfLatestToast());

        activity.showLocationRationale();
        Dialog location = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_dialog_title), ((TextView) location.findViewById(R.id.txt_dia)).getText().toString());
        // The location rationale is shown at most once a day. A relaunch on the same day gets the
        // same dialog back, and after one day and one minute a new dialog is made.
        activity = AppLauncher.launch();
        activity.showLocationRationale();
        assertSame(location, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1).plusMinutes(1));
        activity = AppLauncher.launch();
        activity.showLocationRationale();
        assertTrue(ShadowDialog.getLatestDialog() != location);
    }

    @Test
    public void hardwareKeysDriveTheWebView() {
        // When there is history to go back to, Back is consumed and the WebView goes back exactly
        // once.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Menu and Search each load a script that sets the page hash, to #mainmenu and #search.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.location.hash = '#mainmenu';"));
        activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.location.hash = '#search';"));
    }

    @Test
    public void pageLocationPromptGetsTheAppPermissionAndConsoleIsLogged() {
        boolean[] allowed = new boolean[1];
        // The chrome client answers the page's geolocation prompt with allow only when the app
        // holds fine location.
        chrome.onGeolocationPermissionsShowPrompt("https://webportal.example", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://webportal.example", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);

        // Console messages are logged under the WebChromeController tag, with message, line and
        // source in this format.
        chrome.onConsoleMessage(new ConsoleMessage("hello", "https://webportal.example/app.js", 3, ConsoleMessage.MessageLevel.LOG));
        assertEquals("onConsoleMessage: hello -- From line 3 of https://webportal.example/app.js",
                ShadowLog.getLogsForTag("WebChromeController").get(0).msg);
    }
}
