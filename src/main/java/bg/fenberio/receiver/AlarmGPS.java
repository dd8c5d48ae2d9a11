/*
 * Alarm receiver that reports the device position. It reuses or creates the shared LocationHelper
 * and reads a fresh position. It then posts the device id, latitude and longitude as a form to the
 * location endpoint through AppApiPost. When there is no position or no permission, nothing is
 * sent.
 */
package bg.fenberio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppApiPost;
import app.core.AppLog;

import bg.fenberio.activity.MainActivity;
import bg.fenberio.activity.WebViewActivity;

import location.LocationHelper;

import okhttp3.FormBody;

/**
 * Fired by the repeating alarm that WebViewActivity.onPause sets: posts the current position.
 */
public class AlarmGPS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver can run when no activity has created the tracker, so it builds one on the
        // application context.
        if (WebViewActivity.locationTracker == null) {
            WebViewActivity.locationTracker = new LocationHelper(context.getApplicationContext());
        }
        // getLocation also refreshes the tracker's stored latitude and longitude, which the form
        // reads below.
        if (WebViewActivity.locationTracker.getLocation("AlarmGPS onReceive") == null) {
            AppLog.log("i", "AlarmGPS", "onReceive", "no location, nothing sent");
            return;
        }
        // An unset device id is sent as an empty string instead of failing.
        FormBody body = new FormBody.Builder()
                .add("android_id", MainActivity.androidId == null ? "" : MainActivity.androidId)
                .add("latitude", String.valueOf(WebViewActivity.locationTracker.getLatitude()))
                .add("longitude", String.valueOf(WebViewActivity.locationTracker.getLongitude()))
                .build();
        new AppApiPost("https://guides.example/api/registerlocation/?noSessionStart=1", body, true).execute();
    }
}
