/*
 * Entry activity with no screen of its own. It stores the application context and the ANDROID_ID
 * in static fields, then starts WebViewActivity with any launch extras copied over and finishes
 * itself.
 */
package bg.fenberio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import app.core.AppLog;

/**
 * The launcher: keeps the application context and the device id for the other classes, then hands
 * the launching intent's extras (a notification's notification_id and url) on to WebViewActivity.
 */
@SuppressLint("StaticFieldLeak")
public class MainActivity extends Activity {
  public static Context appContext;
  public static String androidId;

  @SuppressLint("HardwareIds")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appContext = this.getApplicationContext();
    // Read from the secure settings on every launch and shared through the static field with other
    // classes such as AlarmGPS.
    androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    AppLog.log("i", "MainActivity", "onCreate", "androidId: " + androidId);

    Intent intent = new Intent(this, WebViewActivity.class);
    // A plain launcher start carries no extras, so nothing is copied.
    if (getIntent().getExtras() != null) {
      intent.putExtras(getIntent().getExtras());
    }
    startActivity(intent);
    finish();
  }
}
