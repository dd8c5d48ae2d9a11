/*
 * Hosts the app's main web view and shares it with the rest of the app through public static
 * fields (view, context, handler, preferences) that other classes and the static helpers here
 * read. onCreate fills those statics first, then wires the WebView to AppWebViewClient, the inner
 * chrome client and a JsInterface bridge, and loads the home URL, which a notification may replace
 * with a home-site URL. Sign-in results become JavaScript calls posted to the main handler.
 * File-chooser picks return through onActivityResult with request code 4. Permission requests use
 * codes 1 (location), 2 (storage) and 3 (camera), answered in onRequestPermissionsResult, and
 * onPause schedules a repeating AlarmGPS broadcast.
 */
package bg.fenberio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.AppApi;
import app.core.AppLog;
import app.core.JsInterface;
import app.core.RatingHelper;
import app.web.AppWebViewClient;

import bg.fenberio.R;
import bg.fenberio.receiver.AlarmGPS;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import location.LocationHelper;

/**
 * Views and contexts are kept in static fields so static helpers and other classes can reach them;
 * each onCreate overwrites them, so they refer to the most recently created instance.
 */
@SuppressLint("StaticFieldLeak")
public class WebViewActivity extends Activity {
  /**
   * Looked up in onCreate and may be null if the layout lacks the view, which is why
   * showNoInternet null-checks it.
   */
  public static ProgressBar progressBar;
  /**
   * Application context set in onCreate; showNoInternet, the permission checks and the Toasts rely
   * on it, so they must run after onCreate.
   */
  public static Context appContext;
  public static Activity activity;
  /**
   * Bound to the main looper in onCreate; the post*Login methods return silently while it is still
   * null.
   */
  public static Handler mainHandler;
  /**
   * Created lazily on the first location permission answer, whether granted or not.
   */
  public static LocationHelper locationTracker;
  /**
   * Activity-private preferences from getPreferences; they hold the device-id-sent flag read in
   * onCreate and the ask_for_location_min time.
   */
  public static SharedPreferences prefs;
  public static String appName = "GraboApplication";
  public static WebView webView;
  public static WebSettings webSettings;
  /**
   * Filled in onCreate as the decimal SDK level, e.g. "29"; null before that.
   */
  public static String sdkVersion;
  public static String deviceName = Build.MANUFACTURER+" - "+Build.MODEL;
  public static String osName = "Android OS";
  public static String osVersion = Build.VERSION.RELEASE;
  /**
   * Both version values go into the user agent and to AppApi; the build number is also part of the
   * preferences key checked in onCreate.
   */
  public static String appVersion = "1.4.2";
  public static int appBuildVersion = 42;
  /**
   * True between onPause and onResume.
   */
  public static Boolean paused = false;
  /**
   * Used as the file-chooser result when the returned intent is null.
   */
  private String pendingPhotoUri;
  /**
   * Set in onCreate and returned by getInstance; null until the first onCreate.
   */
  private static WebViewActivity instance = null;
  /**
   * Receives a single Uri in the pre-Lollipop branch of onActivityResult.
   */
  private ValueCallback<Uri> filePathCallbackLegacy;
  /**
   * At most one chooser request is pending: a new request answers the previous one with null
   * first, and onActivityResult clears it after delivering.
   */
  private ValueCallback<Uri[]> filePathCallback = null;

  /* sends the android id in the background */
  private static class SendDeviceIdTask extends AsyncTask<String, Void, Void> {
    /**
     * Fewer than four parameters would throw ArrayIndexOutOfBoundsException here.
     */
    @Override
    public Void doInBackground(String... params){
      // params: androidId, appVersion, deviceName, sdkVersion
      AppApi.sendAndroidId(params[0], params[1], params[2], params[3]);
      return null;
    }

    /**
     * Adds nothing beyond the base behaviour; nothing is done with the result on the main thread.
     */
    @Override
    public void onPostExecute(Void v){
      super.onPostExecute(v);
    }
  }

  /**
   * Turned into milliseconds in onPause: 15 × 60,000 = 900,000 ms between AlarmGPS broadcasts.
   */
  public static int locationIntervalMinutes = 15;
  public static boolean noInternetShown = false;
  /**
   * showNoInternet sets this when it starts the screen and returns early while it is true, so only
   * one no-internet screen is started.
   */
  public static boolean noInternetIntentActive = false;
  /**
   * The first page loaded; onCreate may replace it with a notification URL, and being static the
   * replacement stays for later creations in the same process.
   */
  public static String homeUrl = "https://fenberio.bg";
  /**
   * Computed once at class load, so later changes to homeUrl do not change which hosts
   * isHomeSiteUrl admits.
   */
  private static final String homeHost = Uri.parse(homeUrl).getHost().toLowerCase(Locale.ROOT);
  /**
   * Lets onStart start the rating helper only once per process, not on every start.
   */
  public static boolean firstStart = true;
  /**
   * Lets onCreate configure the rating helper only once per process, even when the activity is
   * recreated.
   */
  public static boolean ratingAskPending = true;

  /**
   * Starts NoInternetIntent from the application context; appContext must already be set by
   * onCreate. The function name and URL only feed the log lines.
   */
  public static void showNoInternet(String functionName, String url){
    if(WebViewActivity.noInternetIntentActive){
      AppLog.log("i","WebViewActivity","showNoInternetMessage","function: "+functionName+"; no internet intent is active; url: "+url);
      return;
    }

    if(progressBar!=null)
      progressBar.setVisibility(View.GONE);

    AppLog.log("i","WebViewActivity","showNoInternetMessage","function: "+functionName+"; url: "+url);

    Intent intent = new Intent(WebViewActivity.appContext, NoInternetIntent.class);
    // An activity started from a non-activity context such as the application context needs
    // FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    WebViewActivity.appContext.startActivity(intent);
    // Set at once: a main-frame error reaches both onReceivedError overloads before the screen opens
    WebViewActivity.noInternetIntentActive = true;
  }

  /* remove cookies and clear cache */
  public static void clearWebCache(){
    AppLog.log("i","WebViewActivity","clearCache","Clearing web cache");
    CookieManager cookieManager = CookieManager.getInstance();

    /* remove all cookies */
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
        @Override
        public void onReceiveValue(Boolean value) {
          onCookieRemoved(value);
        }
      });



    // Passing true also deletes the cache files on disk, not just the in-memory cache.
    WebViewActivity.webView.clearCache(true);
    WebViewActivity.webView.clearFormData();
    WebViewActivity.webView.clearHistory();
  }

  // Only web pages of the home site may be opened from an incoming intent
  private static boolean isHomeSiteUrl(String url){
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if(scheme==null || host==null)
      return false;
    if(!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))
      return false;
    host = host.toLowerCase(Locale.ROOT);
    // The leading dot admits subdomains only: "m.fenberio.bg" passes, "xopoznai.bg" does not.
    return host.equals(homeHost) || host.endsWith("."+homeHost);
  }

  /**
   * Receives the asynchronous result of removeAllCookies and only logs it.
   */
  private static void onCookieRemoved(Boolean b){
    AppLog.log("i","removeAllCookies","onReceiveValue","Cookie removed: "+b);
  }

  /* facebook login post */
  public static void postFacebookLogin(String fbUserId, String fbAccessToken, String fbExpiresIn){
    if(WebViewActivity.mainHandler==null)
      return;

    if(fbUserId.equals("") || fbAccessToken.equals("") || fbExpiresIn.equals(""))
      return;

    WebViewActivity.mainHandler.post(() -> runFacebookLoginJs(fbUserId,fbAccessToken,fbExpiresIn));
  }

  // Escapes a value for use inside a single-quoted JavaScript string
  private static String escapeJs(String value){
    if(value==null)
      return null;
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Builds a javascript: URL calling fblogin_handle_response with a connected status object, the
   * flag true and a callback that reloads the page; each value is escaped so a quote in it cannot
   * end its string literal.
   */
  private static void runFacebookLoginJs(String fbUserId, String fbAccessToken, String fbExpiresIn){
    webView.loadUrl("javascript:fblogin_handle_response("+
      "{"+
        "status: 'connected', "+
        "authResponse: {"+
          "userID: '"+escapeJs(fbUserId)+"', "+
          "accessToken: '"+escapeJs(fbAccessToken)+"', "+
          "expiresIn: '"+escapeJs(fbExpiresIn)+"'"+
        "}"+
      "}"+
    ", true, function(){ "+
        "window.location.reload(); "+
    "});");
  }

  /**
   * Same guards as postFacebookLogin; the photo URL is not part of the empty check.
   */
  public static void postGoogleLogin(String gplusUserId, String gplusUserEmail, String gplusUserName, Uri gplusPhotoUrl){
    if(WebViewActivity.mainHandler==null)
      return;

    if(gplusUserId.equals("") || gplusUserEmail.equals("") || gplusUserName.equals(""))
      return;

    WebViewActivity.mainHandler.post(() -> runGoogleLoginJs(gplusUserId,gplusUserEmail,gplusUserName,gplusPhotoUrl));
  }

  /**
   * Calls googlelogin_handle_response2 with four escaped string arguments, the flag true and a
   * reload callback; the photo Uri is turned into text with toString.
   */
  private static void runGoogleLoginJs(String gplusUserId, String gplusUserEmail, String gplusUserName, Uri gplusPhotoUrl){
    webView.loadUrl("javascript:googlelogin_handle_response2("+
            "'" + escapeJs(gplusUserId) + "', "
            + "'" + escapeJs(gplusUserEmail) + "', "
            + "'" + escapeJs(gplusUserName) + "', "
            + "'" + escapeJs(gplusPhotoUrl.toString()) + "', "
            + "true, function(){ "
            + "window.location.reload(); "
            + "});");
  }

  /* singleton */
  public static synchronized WebViewActivity getInstance(){
    return instance;
  }

  /* CHROME CLIENT */
  class WebChromeController extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams){
      final WebViewActivity mainapp = WebViewActivity.getInstance();
      if(mainapp.hasStoragePermission()) {
        if (mainapp.hasCameraPermission()) {
          AppLog.log("i","WebViewActivity","onShowFileChooser","HAS YES");

          // Closes the page's earlier file request with null so it is not left waiting once it is
          // replaced.
          if (filePathCallback != null){
            filePathCallback.onReceiveValue(null);
          }

          filePathCallback = callback;

          // The extra capture option offered beside the picker records video.
          Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

          // setType names images, but EXTRA_MIME_TYPES widens the picker to images and videos;
          // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
          Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
          contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
          contentSelectionIntent.setType("image/*");
          contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});

          Intent[] intentArray = new Intent[]{takePictureIntent};

          Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
          chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
          chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

          // Request code 4 routes the pick to the file-chooser branch of onActivityResult.
          startActivityForResult(chooserIntent, 4);
          return true;
        }else{
          mainapp.requestCameraPermission();
        }
      }else{
        mainapp.requestStoragePermission();
      }

      AppLog.log("i","WebViewActivity","onShowFileChooser","HAS NO");
      return false;
    }

    /**
     * Left empty, so page progress does not drive progressBar from here.
     */
    @Override
    public void onProgressChanged(WebView view, int progress) {
    }

    /**
     * Returning true marks the message as handled so the WebView does not log it itself.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage cmsg) {
      AppLog.log("i","WebChromeController","onConsoleMessage",cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId());
      return true;
    }

    /**
     * Grants the page location only while the app holds fine location permission; false means the
     * answer is not remembered, so the page is asked about again next time.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      callback.invoke(origin, hasLocationPermission(), false);
    }
  }

  // Remove local notifications, open URL, set Rating Ask
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The statics are filled before super.onCreate and the layout, so anything reached during
    // setup can already use them.
    instance = this;
    appContext = this.getApplicationContext();
    activity = this;
    sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    mainHandler = new Handler(WebViewActivity.appContext.getMainLooper());

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    // getPreferences gives a file private to this activity, separate from other activities'
    // preferences.
    prefs = getPreferences(Context.MODE_PRIVATE);

    // Create progressBar
    progressBar = this.findViewById(R.id.app_webview_progressbar);
    // The colour filter on the spinner is applied only on Lollipop and later.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
      if(progressBar!=null)
      progressBar.getIndeterminateDrawable().setColorFilter(0xFFD3E9F8, PorterDuff.Mode.MULTIPLY);
    }

    // Adding webClientController to webview
    webView = this.findViewById(R.id.app_webview);
    AppWebViewClient webClient = new AppWebViewClient();
    // Page navigation events are handled by AppWebViewClient.
    webView.setWebViewClient(webClient);

    // Adding WebChromeClient
    WebChromeController webChromeController = new WebChromeController();
    webView.setWebChromeClient(webChromeController);

    // Page JavaScript reaches the JsInterface object under the name given here.
    webView.addJavascriptInterface(new JsInterface(activity,appContext), "FenberioApp");

    // Setting WebView options
    webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Pages cannot open local files through file URLs.
    webSettings.setAllowFileAccess(false);
    webSettings.setDomStorageEnabled(true); //local storage and localStorage
    webSettings.setDatabaseEnabled(true);

    /* Geolocation support */
    webSettings.setGeolocationEnabled(true);
    // Geolocation data is stored in the app's private files directory.
    webSettings.setGeolocationDatabasePath(this.getFilesDir().getPath());

    // Set web user agent
    String userAgent = webSettings.getUserAgentString();
    // Appended after " /// " to the default user agent so the server can read app, device and
    // version details; MainActivity.androidId must be set before this activity is created, or the
    // text "null" is sent.
    String appAdditional = "App:"+appName+"; device:"+deviceName+"; system:"+osName+"; systemVersion:"+osVersion+"; appVersion:"+appVersion+"; appBuildVersion:"+appBuildVersion+"; androidId:"+MainActivity.androidId+";";
    userAgent = userAgent+" /// "+appAdditional;
    webView.getSettings().setUserAgentString(userAgent);

    // Disable longclick
    webView.setOnLongClickListener((View v) -> {
        // Consuming the long click suppresses the default text selection and context menu.
        return true; // long click, ignore
    });
    webView.setLongClickable(false);

    // Load HomeURL
    Intent incoming_intent = getIntent();
    if ((incoming_intent.getExtras() != null)) {
      // The -1 default marks intents that did not come from a notification.
      int notificationId     = incoming_intent.getExtras().getInt("notification_id", -1);
      String notificationUrl = incoming_intent.getStringExtra("url");
      if (-1 != notificationId) {
        // Remove Android notification
        AppLog.log("i", "WebViewActivity", "onCreate", "notification found with id #" + notificationId);
        NotificationManager notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
        if(notificationManager!=null){
          notificationManager.cancel(notificationId);
        }
      }

      if(notificationUrl!=null && !notificationUrl.equals("")){
        AppLog.log("i", "WebViewActivity", "onCreate", "notification wants to redirect to " + notificationUrl);
        // Only home-site http(s) URLs replace homeUrl; others are logged and the default home page
        // loads instead.
        if(isHomeSiteUrl(notificationUrl)){
          homeUrl = notificationUrl;
        }else{
          AppLog.log("i", "WebViewActivity", "onCreate", "notification url ignored: " + notificationUrl);
        }
      }
    }

    // On recreation the page is not reloaded, because onRestoreInstanceState restores the
    // WebView's saved state.
    if(savedInstanceState==null){
      webView.loadUrl(homeUrl);
    }

    // Set RatingDialog
    AppLog.log("i", "WebViewActivity", "onCreate", "create_rating_ask: " + ratingAskPending);

    // Done at most once per process, since the flag is static.
    if(ratingAskPending){
      RatingHelper.configure(new RatingHelper.RatingConfig(7,10));
      ratingAskPending = false;
    }

    // The key includes the build number, e.g. "android_id_sent_42", so each build checks its own
    // flag; this method only reads it and starts the task whenever it reads false.
    String deviceIdKey = "android_id_sent_"+appBuildVersion;
    if(prefs.getBoolean(deviceIdKey, false) == false){
      AppLog.log("i", "WebActivity", "onCreate", "sending android id");
      SendDeviceIdTask sendDeviceIdTask = new SendDeviceIdTask();
      // Argument order must match what doInBackground reads: id, app version, device name, SDK
      // level.
      sendDeviceIdTask.execute(MainActivity.androidId, appVersion, deviceName, sdkVersion);
    }else{
      AppLog.log("i", "WebActivity", "onCreate", deviceIdKey+" is sent");
    }
  }

  /* HARDWARE BUTTONS CONTROLS */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Handle the back button
    if(keyCode == KeyEvent.KEYCODE_BACK){
      //Check if the webview can handle the back action, if so back track inside the webview
      if(webView.canGoBack()){
        // Back steps through the WebView's history before the app is left.
        webView.goBack();
        return true;
      }else{
        AppLog.log("i", "WebViewActivity", "onKeyUp", "CANT GO BACK - EXIT!");
        // With no history left the whole process ends here rather than just finishing the
        // activity.
        System.exit(0);
      }
    }

    if(keyCode == KeyEvent.KEYCODE_MENU){
      // The menu key toggles the page hash between "#mainmenu" and "#".
      webView.loadUrl(
              "javascript: (function(){ "+
                      "if (window.location.hash == '#mainmenu') { "+
                      "window.location.hash = '#'; "+
                      "} else { "+
                      "window.location.hash = '#mainmenu'; "+
                      "} "+
                      "})();"
      );

      return true;
    }else if(keyCode == KeyEvent.KEYCODE_SEARCH){
      // The search key toggles the page hash between "#search" and "#".
      webView.loadUrl(
              "javascript: (function(){ "+
                      "if (window.location.hash == '#search') { "+
                      "window.location.hash = '#'; "+
                      "} else { "+
                      "window.location.hash = '#search'; "+
                      "} "+
                      "})();"
      );

      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPause(){
    super.onPause();
    AppLog.log("i", "WebViewActivity", "onPause", "pause the app");
    // pauseTimers pauses JavaScript timers for all WebViews in the process; onResume undoes it
    // with resumeTimers.
    webView.pauseTimers();
    webView.onPause();
    paused = true;

    // From M onward both calls add FLAG_IMMUTABLE; the lookup adds FLAG_NO_CREATE.
    int alarmFlag = 0;
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      alarmFlag = PendingIntent.FLAG_IMMUTABLE;

    //Repeating alarm that triggers AlarmGPS every locationIntervalMinutes
    Intent alarmIntent = new Intent(getApplicationContext(), AlarmGPS.class);
    // With FLAG_NO_CREATE the lookup returns null when no matching PendingIntent exists (same
    // intent, request code 0), so alarmUp tells whether the broadcast is already scheduled.
    boolean alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, alarmFlag | PendingIntent.FLAG_NO_CREATE) != null);
    // Without FLAG_NO_CREATE this returns the existing PendingIntent or creates one, so cancel
    // below targets the same alarm.
    PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, alarmFlag);

    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    if(am!=null){
      AppLog.log("i", "WebViewActivity", "onPause", "is alarm running: " + alarmUp);
      if (alarmUp){
        AppLog.log("i", "WebViewActivity", "onPause", "Alarm is already running, canceling");
        // The old schedule is cancelled so the new one starts its first broadcast now.
        am.cancel(pi);
      }

      // Fires now and then every locationIntervalMinutes, 15 minutes by default. RTC_WAKEUP wakes
      // the device for each broadcast.
      am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),(locationIntervalMinutes * DateUtils.MINUTE_IN_MILLIS), pi);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // The tracker is created whatever the answer, on the first location result.
        if(locationTracker==null){
          locationTracker = new LocationHelper(WebViewActivity.appContext);
        }

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          AppLog.log("i", "MainActivity", "onRequestPermissionsResult", "Location permission granted");
        }else{
          AppLog.log("i", "MainActivity", "onRequestPermissionsResult", "Location permission denied");
          Toast.makeText(WebViewActivity.appContext, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
        }

        return;
      }

      case 2: {
        // A denial only shows a Toast; the pending file chooser is not retried.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          AppLog.log("i", "MainActivity", "onRequestPermissionsResult", "Storage permission granted");
        }else{
          AppLog.log("i", "MainActivity", "onRequestPermissionsResult", "Storage permission denied");
          Toast.makeText(WebViewActivity.appContext, getString(R.string.no_storage_permission), Toast.LENGTH_LONG).show();
        }

        return;
      }

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          AppLog.log("i", "MainActivity", "onRequestPermissionsResult", "Camera permission granted");
        }else{
          AppLog.log("i", "MainActivity", "onRequestPermissionsResult", "Camera permission denied");
          Toast.makeText(WebViewActivity.appContext, getString(R.string.no_camera_permission), Toast.LENGTH_LONG).show();
        }

        return;
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    AppLog.log("i", "WebViewActivity", "onRestoreInstanceState", "resume the app state");
    // Restores the back/forward list saved by onSaveInstanceState.
    webView.restoreState(savedInstanceState);
  }

  @Override
  protected void onResume(){
    super.onResume();
    AppLog.log("i", "WebViewActivity", "onResume", "resume the app");
    webView.resumeTimers();
    webView.onResume();
    // The typeof check lets pages without resumeWebview load the call without a script error.
    webView.loadUrl("javascript: (function(){ "+
                          "if (typeof resumeWebview === 'function') resumeWebview(); "+
                    "})();");

    // Fullscreen is set 100 ms after resume rather than at once.
    mainHandler.postDelayed(() -> setFullscreen(), 100);
    paused = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    AppLog.log("i", "WebViewActivity", "onSaveInstanceState", "save the app state");
    // Saves the WebView's history so a recreated activity can restore it instead of reloading
    // homeUrl.
    webView.saveState(outState);
  }

  @Override
  public void onStart(){
    super.onStart();
    AppLog.log("i", "WebViewActivity", "onStart", "start the app");

    // RatingHelper is started and its ask scheduled once per process.
    if(firstStart){
      RatingHelper.start(this);
      RatingHelper.scheduleAsk(this);
      firstStart = false;
    }
  }

  @Override
  public void onStop(){
    super.onStop();
  }

  private void setFullscreen(){
    // Hides the status bar by setting FLAG_FULLSCREEN on the window.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    super.onActivityResult(requestCode, responseCode, intent);

    // Results with request code 9001 are read as Google sign-in results; a failed task is ignored
    // without feedback.
    if (requestCode == 9001){
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

      if(task.isSuccessful()){
        GoogleSignInAccount account = task.getResult();
        String gplusUserName = account.getDisplayName();
        String gplusUserEmail = account.getEmail();
        Uri gplusPhotoUrl = account.getPhotoUrl();
        String gplusUserId = account.getId();

        postGoogleLogin(gplusUserId, gplusUserEmail, gplusUserName, gplusPhotoUrl);
      }

    }

    // Runs for every request code on Lollipop and later, so a result with any code other than 4
    // answers a pending chooser callback with null.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      Uri[] results = null;

      // Check that the response is a good one
      if(responseCode == Activity.RESULT_OK) {
        if(requestCode == 4) {
          // No pending callback means there is nothing to deliver.
          if(filePathCallback == null) {
            return;
          }
          // A null intent falls back to pendingPhotoUri; when that is null too the callback gets
          // null.
          if(intent == null) {
            //Capture Photo if no image available
            if(pendingPhotoUri != null) {
              results = new Uri[]{Uri.parse(pendingPhotoUri)};
            }
          }else{
            // Only the single data URI is read, so one file is returned per pick.
            String dataString = intent.getDataString();
            if(dataString != null) {
              results = new Uri[]{Uri.parse(dataString)};
            }
          }
        }
      }
      if(filePathCallback != null) {
        filePathCallback.onReceiveValue(results);
      }
      // Cleared so the next chooser request starts without a pending callback.
      filePathCallback = null;
    }else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      if(requestCode == 4) {
        if(filePathCallbackLegacy == null) {
          return;
        }
        // A cancelled pick or missing intent delivers null.
        Uri result = intent == null || responseCode != RESULT_OK ? null : intent.getData();
        filePathCallbackLegacy.onReceiveValue(result);
        filePathCallbackLegacy = null;
      }
    }
  }

  /* Permissions */
  public boolean hasCameraPermission(){
    // Checked against the application context; true only when the permission is granted.
    int result = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA);
    return result == PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasLocationPermission(){
    int result = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
    return result == PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasStoragePermission(){
    int result = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return result == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The rationale dialog is shown only when the system says the user already declined once;
   * otherwise the system dialog is requested with code 3.
   */
  public void requestCameraPermission(){
    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)){
    AppLog.log("i", "WebViewActivity", "requestCameraPermission", "shouldShowRequestPermissionRationale - show alert");
      showCameraRationale();
    }else{
      AppLog.log("i", "WebViewActivity", "requestCameraPermission", "Show request permission dialog");
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 3);
    }
  }

  /**
   * Same pattern as the camera request, with code 1.
   */
  public void requestLocationPermission(){
    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)){
      AppLog.log("i", "WebViewActivity", "requestLocationPermission", "shouldShowRequestPermissionRationale - show alert");
      showLocationRationale();
    }else{
      AppLog.log("i", "WebViewActivity", "requestLocationPermission", "Show request permission dialog");
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
  }

  /**
   * Same pattern as the camera request, with code 2.
   */
  public void requestStoragePermission(){
    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
      AppLog.log("i", "WebViewActivity", "requestStoragePermission", "shouldShowRequestPermissionRationale - show alert");
      showStorageRationale();
    }else{
      AppLog.log("i", "WebViewActivity", "requestStoragePermission", "Show request permission dialog");
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }
  }

  /**
   * Builds a dialog from the shared dialog layout; Yes asks for the permission, No only dismisses.
   * Returns silently before onCreate.
   */
  public void showCameraRationale(){
    if(activity==null || appContext==null)
      return;

    final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
    dialog.setContentView(R.layout.dialog_layout);

    TextView txt_dia = dialog.findViewById(R.id.txt_dia);
    txt_dia.setText(appContext.getString(R.string.camera_dialog_title));
    TextView txt_dia2 = dialog.findViewById(R.id.txt_dia2);
    txt_dia2.setText(appContext.getString(R.string.camera_dialog_text));

    View btn_yes = dialog.findViewById(R.id.btn_yes);
    btn_yes.setOnClickListener((View v) -> grantCameraPermission(dialog,v));

    View btn_no = dialog.findViewById(R.id.btn_no);
    btn_no.setOnClickListener((View v) -> dismissCameraDialog(dialog, v));
    dialog.show();
  }

  /**
   * Per-instance limit, so the location rationale appears at most once per activity instance.
   */
  boolean askedForGpsLocation = false;
  /**
   * Also limited to once a day: asking at time T stores T + 86,400,000 ms, and any call before
   * that returns early.
   */
  public void showLocationRationale(){
    if(activity==null || appContext==null)
      return;

    long ask_for_location_min = prefs.getLong("ask_for_location_min", 0);

    AppLog.log("i", "MainActivity", "showLocationSettingsAlert", "ask_for_location_min: "+ask_for_location_min+"; asked_for_gps_location: "+askedForGpsLocation);

    if(askedForGpsLocation || ask_for_location_min>System.currentTimeMillis())
      return;

    AppLog.log("i", "MainActivity", "showLocationSettingsAlert", "show ask dialog!");

    // The dialog is skipped while the activity is finishing, but the next-ask time below is still
    // stored.
    if(!activity.isFinishing() && !this.isFinishing()) {
      final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
      dialog.setContentView(R.layout.dialog_layout);

      TextView txt_dia = dialog.findViewById(R.id.txt_dia);
      txt_dia.setText(appContext.getString(R.string.location_dialog_title));
      TextView txt_dia2 = dialog.findViewById(R.id.txt_dia2);
      txt_dia2.setText(appContext.getString(R.string.location_dialog_text));

      View btn_yes = dialog.findViewById(R.id.btn_yes);
      btn_yes.setOnClickListener((View v) -> grantLocationPermission(dialog, v));

      View btn_no = dialog.findViewById(R.id.btn_no);
      btn_no.setOnClickListener((View v) -> dismissLocationDialog(dialog, v));
      dialog.show();
    }

    // The time is stored even when the dialog was skipped.
    prefs.edit().putLong("ask_for_location_min", System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS).apply(); // ask again after a day
    askedForGpsLocation = true;
  }

  /**
   * Same dialog as the camera rationale, with storage texts and buttons.
   */
  public void showStorageRationale(){
    if(activity==null || appContext==null)
      return;

    final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
    dialog.setContentView(R.layout.dialog_layout);

    TextView txt_dia = dialog.findViewById(R.id.txt_dia);
    txt_dia.setText(appContext.getString(R.string.storage_dialog_title));
    TextView txt_dia2 = dialog.findViewById(R.id.txt_dia2);
    txt_dia2.setText(appContext.getString(R.string.storage_dialog_text));

    View btn_yes = dialog.findViewById(R.id.btn_yes);
    btn_yes.setOnClickListener((View v) -> grantStoragePermission(dialog, v));

    View btn_no = dialog.findViewById(R.id.btn_no);
    btn_no.setOnClickListener((View v) -> dismissStorageDialog(dialog, v));
    dialog.show();
  }

  private static void dismissCameraDialog(Dialog dialog, View v){
    dialog.dismiss();
  }

  /**
   * From Marshmallow the permission is requested at runtime; below it permissions are granted at
   * install, so the app settings screen is opened instead.
   */
  private static void grantCameraPermission(Dialog dialog, View v){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 3);
    } else {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      activity.startActivity(i);
    }

    dialog.dismiss();
  }

  private static void dismissLocationDialog(Dialog dialog, View v){
    dialog.dismiss();
  }

  /**
   * Below Marshmallow this opens the system location settings rather than the app settings.
   */
  private static void grantLocationPermission(Dialog dialog, View v){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    } else {
      Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      activity.startActivity(i);
    }

    dialog.dismiss();
  }

  /**
   * Same as the camera grant, using request code 2 for storage.
   */
  private static void grantStoragePermission(Dialog dialog, View v){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    } else {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      activity.startActivity(i);
    }

    dialog.dismiss();
  }

  private static void dismissStorageDialog(Dialog dialog, View v){
    dialog.dismiss();
  }

}
