/*
 * Holds the last position read from the device. getLocation checks the fine-location permission,
 * takes the newer of the last known fixes from the GPS and network providers, and stores that
 * fix's coordinates. The two getters return those stored values, so they answer from the last
 * successful call and read 0.0 before any.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.core.AppLog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reads the newest last known position of the GPS and network providers.
 */
public class LocationHelper {
    private final Context context;
    private double latitude;
    private double longitude;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null when there is no position or no location permission; otherwise the position,
     * whose latitude and longitude are kept for getLatitude and getLongitude.
     */
    public Location getLocation(String caller) {
        AppLog.log("i", "LocationHelper", "getLocation", "caller: " + caller);
        // Without the permission, nothing is read and the coordinates stored by earlier calls are
        // kept.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location newest = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newer fix time wins: a GPS fix at 10:00 loses to a network fix at 10:05, and
                // a provider with no fix is skipped.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (Exception e) {
            // A failing provider lookup is logged to Crashlytics, and any fix found before the
            // failure is still used.
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        if (newest != null) {
            latitude = newest.getLatitude();
            longitude = newest.getLongitude();
        }
        return newest;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
