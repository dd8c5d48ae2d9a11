/*
 * Sends each message to logcat at debug, error or info level for type "d", "e" or "i". Every
 * message, whatever its type, is also added to the Crashlytics log.
 */
package app.core;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppLog {

    public static void log(String type, String tag, String func, String msg) {
        if (type.equals("d")) {
            Log.d(tag, func + ": " + msg);
        }
        if (type.equals("e")) {
            Log.e(tag, func + ": " + msg);
        }
        if (type.equals("i")) {
            Log.i(tag, func + ": " + msg);
        }
        FirebaseCrashlytics.getInstance().log(type + "; " + tag + "; " + func + "; " + msg);
    }
}
