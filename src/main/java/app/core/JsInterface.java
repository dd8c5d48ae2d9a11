/*
 * Exposes methods that script in a WebView page can call. Android runs those calls off the main
 * thread, so any work that touches views, activities or sign-in is posted to
 * WebViewActivity.mainHandler. The posted work then runs in private helpers on the main thread.
 * The helpers depend on static members of WebViewActivity: the handler, progressBar, webView and
 * getInstance(). Location results go back to the page by loading a javascript: URL. Google sign-in
 * results return to the activity. Helper failures are logged to Crashlytics and are not thrown.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import bg.fenberio.R;
import bg.fenberio.activity.FacebookLogin;
import bg.fenberio.activity.WebViewActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import location.LocationHelper;

public class JsInterface {
    /**
     * The activity starts the share chooser and the sign-in activity, and it owns the sign-out
     * listener. The context serves the package manager, resources and toasts.
     */
    private final Activity activity;
    private final Context context;

    public JsInterface(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void close() {
        // Ends the whole app process, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @JavascriptInterface
    public void hideProgressbar() {
        // Views may only be changed on the main thread, so the hide is posted to the handler and
        // does not run on the bridge thread.
        WebViewActivity.mainHandler.post(JsInterface::hideProgress);
    }

    @JavascriptInterface
    public void facebookLogin() {
        WebViewActivity.mainHandler.post(this::startFacebookLogin);
    }

    @JavascriptInterface
    public void facebookLogout() {
        // Unlike the login calls, this runs directly on the bridge thread.
        FacebookLogin.logout();
        AppLog.log("i", "JSInterface", "facebookLogout", "logout from facebook");
    }

    @JavascriptInterface
    public void googleLogin() {
        WebViewActivity.mainHandler.post(this::startGoogleLogin);
    }

    @JavascriptInterface
    public void googleLogout() {
        WebViewActivity.mainHandler.post(this::startGoogleLogout);
    }

    @JavascriptInterface
    public void getCurrentPosition() {
        WebViewActivity.mainHandler.post(this::sendCurrentPosition);
    }

    @JavascriptInterface
    public void shareGuide(String title, String guide_url) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, title);
            share.putExtra(Intent.EXTRA_TEXT, "https://guides.example/" + guide_url);
            activity.startActivity(Intent.createChooser(share, "Сподели чрез"));
        } catch (Exception e) {
            AppLog.log("e", "JSInterface", "shareGuide", "can't start intent for share guide");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    private void startFacebookLogin() {
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packs = pm.getInstalledPackages(0);
            boolean facebookInstalled = false;
            // Any installed package whose name contains "facebook" counts as installed, and the
            // loop stops at the first match.
            for (PackageInfo pi : packs) {
                if (pi.packageName.contains("facebook")) {
                    facebookInstalled = true;
                    break;
                }
            }
            if (facebookInstalled) {
                Intent intent = new Intent(context, FacebookLogin.class);
                // NEW_TASK lets the context start an activity even when it is not an activity.
                // SINGLE_TOP reuses a FacebookLogin that is already on top and does not stack a
                // second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } else {
                AppLog.log("i", "JSInterface", "facebookLogin", "clickFacebookLogin not existing - starting url login ... better not");
                Toast.makeText(context, context.getResources().getString(R.string.no_facebook_installed), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            AppLog.log("e", "JSInterface", "facebookLogin", "can't login in facebook");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    private static void hideProgress() {
        try {
            // If progressBar is null, the exception is caught and logged, and the page gets no
            // error.
            WebViewActivity.progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            AppLog.log("e", "JSInterface", "hideProgressbar", "can't hide progressbar");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    private void sendCurrentPosition() {
        try {
            // When there is no instance, nothing happens and the page gets no reply.
            WebViewActivity WVA = WebViewActivity.getInstance();
            if (WVA != null) {
                if (WVA.hasLocationPermission()) {
                    LocationHelper locationHelper = new LocationHelper(context);
                    AppLog.log("i", "JSInterface", "hasPermission", "hasPermission for gps: " + true);
                    // With permission granted, a null location shows the rationale and no
                    // coordinates are sent.
                    if (locationHelper.getLocation("JSInterface getCurrentPosition getLocation") == null) {
                        AppLog.log("i", "JSInterface", "getCurrentPosition", "location is on but cant get location? - show ask window");
                        WVA.showLocationRationale();
                    } else {
                        AppLog.log("i", "JSInterface", "getCurrentPosition", "javascript:setCoordinatesFromAndroid('" + locationHelper.getLatitude() + "', '" + locationHelper.getLongitude() + "');");
                        // Loading a javascript: URL runs the function inside the page. Latitude
                        // 1.5 and longitude 2.25 give "javascript:setCoordinatesFromAndroid('1.5',
                        // '2.25');".
                        WebViewActivity.webView.loadUrl("javascript:setCoordinatesFromAndroid('" + locationHelper.getLatitude() + "', '" + locationHelper.getLongitude() + "');");
                    }
                } else {
                    AppLog.log("i", "JSInterface", "getCurrentPosition", "location is not on :( - showing ask window");
                    WVA.requestLocationPermission();
                }
            }
        } catch (Exception e) {
            AppLog.log("e", "JSInterface", "getCurrentPosition", "can't get main activity instance");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    private void startGoogleLogin() {
        try {
            // The ID token is requested for the web server client ID from resources. Logout builds
            // the same options.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getResources().getString(R.string.oauth_web_server_client_id))
                    .requestEmail()
                    .build();
            Intent signInIntent = GoogleSignIn.getClient(context, gso).getSignInIntent();
            // The sign-in result is delivered to the activity's onActivityResult with request code
            // 9001.
            activity.startActivityForResult(signInIntent, 9001);
        } catch (Exception e) {
            AppLog.log("e", "JSInterface", "googleLogin", "can't login in googleLogin");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    private void startGoogleLogout() {
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getResources().getString(R.string.oauth_web_server_client_id))
                    .requestEmail()
                    .build();
            // The listener is tied to the activity's lifecycle. The web cache is cleared right
            // away, without waiting for sign-out to finish.
            GoogleSignIn.getClient(context, gso).signOut().addOnCompleteListener(activity, JsInterface::onGoogleSignedOut);
            WebViewActivity.clearWebCache();
        } catch (Exception e) {
            AppLog.log("e", "JSInterface", "googleLogout", "can't logout from googleLogin" + e.toString());
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    /**
     * The task outcome is not checked, so this logs the same message even when sign-out fails.
     */
    private static void onGoogleSignedOut(Task<Void> task) {
        AppLog.log("i", "JSInterface", "googleLogout", "user logged out");
    }
}
