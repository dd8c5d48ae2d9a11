/*
 * Fetches URLs with blocking HTTP GET calls and registers the device with a guides server.
 * executeHttpGet builds one static OkHttpClient on first use and reuses it. Each call returns a
 * map whose "body" and "type" keys always exist. sendAndroidId turns null arguments into empty
 * strings, sends them through executeHttpGet, and stores a per-build boolean in
 * WebViewActivity.prefs when the JSON reply reports success. Both methods block the calling thread
 * until the reply arrives or a 30-second timeout ends the call.
 */
package app.core;

import bg.fenberio.activity.WebViewActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppApi {

    /**
     * Built on the first executeHttpGet call and reused by later calls. It is a separate instance
     * from the client in AppApiPost.
     */
    private static OkHttpClient httpClient;

    public static Map<String, String> executeHttpGet(String url_get) {
        // encode spaces in the url as %20
        url_get = url_get.replace(" ", "%20");
        // Lazy setup: the connect, read and write timeouts are each 30 seconds.
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        Request request = new Request.Builder()
                .url(url_get)
                .build();
        Response response_http = null;
        AppLog.log("i", "AppApi", "executeHttpGet", "url: " + url_get);
        Map<String, String> fetcher = new HashMap<>();
        // Both keys are filled in before the call so a caller's get() never returns null.
        // sendAndroidId relies on this when it calls equals on "type" directly.
        fetcher.put("body", "");
        fetcher.put("type", "");
        try {
            // A thrown call or body read is only logged, so callers get the empty values.
            response_http = httpClient.newCall(request).execute();
            if (response_http != null) {
                if (response_http.body() != null) {
                    fetcher.put("body", response_http.body().string());
                    // The content type goes through String.valueOf, so a missing type is stored as
                    // the text "null".
                    fetcher.put("type", String.valueOf(response_http.body().contentType()));
                }
                AppLog.log("i", "AppApi", "executeHttpGet", "Response_string: " + fetcher.get("body") + "; Response_type: " + fetcher.get("type"));
            }
        } catch (Exception e) {
            AppLog.log("e", "AppApi", "executeHttpGet", "Response_string: " + e.toString());
        }
        return fetcher;
    }

    public static void sendAndroidId(String androidId, String version, String phoneModel, String sdkInt) {
        if (androidId == null) {
            AppLog.log("i", "AppApi", "sendAndroidId", "android_id is null");
            androidId = "";
        }
        if (version == null) {
            AppLog.log("i", "AppApi", "sendAndroidId", "app_version is null");
            version = "";
        }
        if (phoneModel == null) {
            AppLog.log("i", "AppApi", "sendAndroidId", "phone_model is null");
            phoneModel = "";
        }
        if (sdkInt == null) {
            AppLog.log("i", "AppApi", "sendAndroidId", "sdk_version is null");
            sdkInt = "";
        }
        // The build number comes from a static field on WebViewActivity, and null falls back to 0.
        // Build 57 gives the key "android_id_sent_57", and the fallback gives "android_id_sent_0".
        Integer appBuildVersion = WebViewActivity.appBuildVersion;
        if (appBuildVersion == null) {
            AppLog.log("i", "AppApi", "sendAndroidId", "ua_app_build_version is null");
            appBuildVersion = 0;
        }
        // preference key marking whether the id was registered for this build
        String idSent = "android_id_sent_" + appBuildVersion;

        try {
            // Values are joined into the query as they are, and executeHttpGet encodes only
            // spaces. For example, phone model "Pixel 7" is sent as "Pixel%207".
            String url_crawl_register = "https://guides.example/api/registerandroid/?noSessionStart=1&android_id=" + androidId + "&app_version=" + version + "&phone_model=" + phoneModel + "&sdk_version=" + sdkInt;
            Map<String, String> fetcher = AppApi.executeHttpGet(url_crawl_register);
            AppLog.log("i", "AppApi", "sendAndroidId", "register_status: " + fetcher.get("body"));
            // The whole type string must match one of these two exactly. Any other type only logs,
            // and the preference is left unchanged.
            if (fetcher.get("type").equals("application/json") || fetcher.get("type").equals("application/javascript")) {
                AppLog.log("i", "AppApi", "sendAndroidId", "type is json: " + fetcher.get("type"));
                // A body that is not a JSON object throws here, and the outer catch then stores
                // false.
                JSONObject responseJ = new JSONObject(fetcher.get("body"));
                try {
                    // getString throws when "status" is missing, so the inner catch stores false.
                    // A status other than "ok" leaves the preference as it was.
                    if (responseJ.getString("status").equals("ok")) {
                        AppLog.log("i", "AppApi", "sendAndroidId", "status is OK, updated!");
                        WebViewActivity.prefs.edit().putBoolean(idSent, true).apply();
                    } else {
                        AppLog.log("i", "AppApi", "sendAndroidId", "status is NOT OK, not updated!");
                    }
                } catch (Exception e) {
                    WebViewActivity.prefs.edit().putBoolean(idSent, false).apply();
                    FirebaseCrashlytics.getInstance().log(e.toString());
                }
            } else {
                AppLog.log("i", "AppApi", "sendAndroidId", "type is not json: " + fetcher.get("type"));
            }
        } catch (Exception e) {
            AppLog.log("e", "AppApi", "sendAndroidId", "sending android_id broke: " + e.toString());
            WebViewActivity.prefs.edit().putBoolean(idSent, false).apply();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }
}
