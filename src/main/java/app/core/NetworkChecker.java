/*
 * Reports whether the system's active network is a mobile or Wi-Fi connection. Any other active
 * type, no active network, or an exception gives false.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NetworkChecker {

    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // The active type is compared with each allowed type in turn. An active Ethernet
                // network matches neither, so the method returns false.
                for (int networkType : networkTypes) {
                    if (activeNetworkInfo != null &&
                            activeNetworkInfo.getType() == networkType)
                        return true;
                }
            }
        } catch (Exception e) {
            // On an exception the error is logged to Crashlytics and the method falls through to
            // return false.
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        return false;
    }
}
