package app.core;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import o8.a0_2;
import o8.v_2;
import o8.y_2;
import o8.z_2;

/**
 * Runs one POST in the background and returns the body, or an empty string on failure. The url,
 * body and logging flag are static, so each new instance replaces what any task reads.
 */
public class AppApiPost extends AsyncTask<String, String, String> {

    private static z_2 postBody;
    private static String url = "";
    private static boolean debugLogging;
    private static v_2 httpClient;

    public AppApiPost(String postCallUrl, z_2 callBody, boolean showLogs) {
        if (httpClient == null) {
            v_2.b_2 builder = new v_2.b_2();
            builder.b(30, TimeUnit.SECONDS)
                    .d(30, TimeUnit.SECONDS)
                    .c(30, TimeUnit.SECONDS);
            httpClient = builder.a();
        }
        url = postCallUrl;
        postBody = callBody;
        debugLogging = showLogs;
    }

    @Override
    protected String doInBackground(String... args) {
        // Same setup as the constructor; all instances share one client.
        if (httpClient == null) {
            v_2.b_2 builder = new v_2.b_2();
            builder.b(30, TimeUnit.SECONDS)
                    .d(30, TimeUnit.SECONDS)
                    .c(30, TimeUnit.SECONDS);
            httpClient = builder.a();
        }
        if (debugLogging) {
            AppLog.log2("i", "AppApiPost", "doInBackground", "url: " + url);
            AppLog.log2("i", "AppApiPost", "doInBackground", "post: " + postBody.toString());
        }
        y_2 request = new y_2.a_2()
                .g(url)
                .e(postBody)
                .a();
        a0_2 response = null;
        try {
            // A failed call leaves response null, which ends in the empty-string result.
            response = httpClient.t(request).g();
        } catch (Exception e) {
            AppLog.log2("i", "AppApiPost", "onPostExecute", "call exception: " + e);
        }
        // Reading the body can also throw; that case returns an empty string too.
        try {
            if (response != null) {
                if (response.b() != null) {
                    return response.b().L();
                }
            }

        } catch (Exception e) {
            AppLog.log2("e", "AppApiPost", "onPostExecute", "response exception: " + e);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (debugLogging) {
            AppLog.log2("i", "AppApiPost", "onPostExecute", "result: " + result);
        }
    }
}
