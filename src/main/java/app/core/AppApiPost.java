/*
 * Sends one POST per task through OkHttp. The constructor stores the URL, body and logging flag,
 * and creates the shared static client if it does not exist yet. doInBackground runs the call on a
 * worker thread and returns the body text. onPostExecute then receives that text on the main
 * thread and only logs it when logging is on.
 */
package app.core;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs one POST in the background and returns the body, or an empty string on failure. Each task
 * keeps its own url, body and logging flag; all share one client.
 */
public class AppApiPost extends AsyncTask<String, String, String> {

    private RequestBody postBody;
    private String url = "";
    private boolean debugLogging;
    /**
     * Static, so all tasks share it. It is created in the constructor and checked again in
     * doInBackground.
     */
    private static OkHttpClient httpClient;

    public AppApiPost(String postCallUrl, RequestBody callBody, boolean showLogs) {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        url = postCallUrl;
        postBody = callBody;
        debugLogging = showLogs;
    }

    @Override
    protected String doInBackground(String... args) {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        if (debugLogging) {
            AppLog.log("i", "AppApiPost", "doInBackground", "url: " + url);
            AppLog.log("i", "AppApiPost", "doInBackground", "post: " + postBody.toString());
        }
        Request request = new Request.Builder()
                .url(url)
                .post(postBody)
                .build();
        Response response = null;
        // Failures are caught in two steps. A failed call leaves response null, so the second
        // block skips reading and "" is returned.
        try {
            response = httpClient.newCall(request).execute();
        } catch (Exception e) {
            AppLog.log("i", "AppApiPost", "onPostExecute", "call exception: " + e);
        }
        try {
            if (response != null) {
                if (response.body() != null) {
                    // string() reads the whole body into memory and consumes it.
                    return response.body().string();
                }
            }

        } catch (Exception e) {
            AppLog.log("e", "AppApiPost", "onPostExecute", "response exception: " + e);
        }
        // Reached when there is no response, the body is null or reading it failed.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The result is written out only when the task was created with showLogs set to true.
        if (debugLogging) {
            AppLog.log("i", "AppApiPost", "onPostExecute", "result: " + result);
        }
    }
}
