/*
 * Drives the page's JavaScript bridge through the Facebook and Google login flows. Each test calls
 * the bridge and feeds the login activity a fake result. It then checks the javascript: URL that
 * the WebView loads with the account data.
 */
package bg.fenberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.core.JsInterface;

import bg.fenberio.activity.FacebookLogin;
import bg.fenberio.activity.WebViewActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity activity;
    private JsInterface bridge;

    @Before
    public void launch() {
        activity = AppLauncher.launch();
        // The bridge object the page calls; the tests invoke its methods directly, as the page
        // would.
        bridge = (JsInterface) shadowOf(WebViewActivity.webView).getJavascriptInterface("FenberioApp");
        // Drops the activities started during launch, so the next one seen belongs to the test.
        shadowOf(app).clearNextStartedActivities();
    }

    private static String lastLoadedUrl() {
        // Page loads triggered by bridge calls are posted to the main thread, so the looper is
        // idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(WebViewActivity.webView).getLastLoadedUrl();
    }

    @Test
    public void facebookLoginEndsOnThePage() {
        bridge.facebookLogin();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the Facebook app installed, the bridge only shows a toast and starts nothing.
        assertEquals(app.getString(R.string.no_facebook_installed), ShadowToast.getTextOfLatestToast());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering a package under the Facebook app's name is enough for the bridge to start
        // FacebookLogin.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        bridge.facebookLogin();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookLogin.class.getName(), started.getComponent().getClassName());

        // setup runs onCreate, which starts the SDK's login activity for a result.
        FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-user")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_EXPIRES, System.currentTimeMillis() + 3_600_000L);
        // Delivering the result runs FacebookLogin.onActivityResult and then the success callback,
        // which hands the token to the WebView and finishes.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, answer);

        assertTrue(login.isFinishing());
        String js = lastLoadedUrl();
        // Only the prefix is checked, because expiresIn depends on how much time has passed and is
        // about 3600 seconds.
        assertTrue(js, js.startsWith("javascript:fblogin_handle_response({status: 'connected', authResponse: {userID: 'fb-user', accessToken: 'fb-token', expiresIn: '"));
    }

    @Test
    public void googleLoginAndLogout() {
        bridge.googleLogin();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in intent must use this request code and carry the server client id from the
        // app's resources.
        assertEquals(9001, request.requestCode);
        assertEquals(app.getString(R.string.oauth_web_server_client_id), request.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));

        String before = lastLoadedUrl();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in loads nothing new into the page.
        assertEquals(before, lastLoadedUrl());

        Intent answer = new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-id")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ana@mail.example")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ana")
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "https://photos.example/ana.png");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        // The id, e-mail, display name and photo URL are passed in that order, followed by true.
        assertTrue(lastLoadedUrl().startsWith("javascript:googlelogin_handle_response2('g-id', 'ana@mail.example', 'Ana', 'https://photos.example/ana.png', true"));

        bridge.googleLogout();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout clears the WebView's cache, form data and history.
        assertTrue(shadowOf(WebViewActivity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(WebViewActivity.webView).wasClearFormDataCalled());
        assertTrue(shadowOf(WebViewActivity.webView).wasClearHistoryCalled());
    }
}
