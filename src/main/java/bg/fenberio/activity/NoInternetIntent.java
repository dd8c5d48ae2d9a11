/*
 * Error screen with a single retry button. It works through WebViewActivity's static fields to
 * reload the page and to release the guard that blocks a second error screen.
 */
package bg.fenberio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.core.AppLog;
import app.core.NetworkChecker;

import bg.fenberio.R;

/**
 * Shown when a page fails to load. WebViewActivity.noInternetIntentActive, set when it is started,
 * keeps further load errors from opening it again until it closes; retry reloads homeUrl once a
 * network is back.
 */
public class NoInternetIntent extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_internet);
    // The next page start keeps the progress bar hidden
    WebViewActivity.noInternetShown = true;

    findViewById(R.id.btn_retry).setOnClickListener((View v) -> retry());
  }

  private void retry(){
    // Retry acts only when NetworkChecker reports a network; otherwise the screen stays open and
    // the press is only logged.
    if(new NetworkChecker(this).isNetworkAvailable()){
      AppLog.log("i", "NoInternetIntent", "retry", "network is back, loading " + WebViewActivity.homeUrl);
      // The shared WebView loads homeUrl, which is updated as portal links are followed, and then
      // this screen finishes.
      WebViewActivity.webView.loadUrl(WebViewActivity.homeUrl);
      finish();
    }else{
      AppLog.log("i", "NoInternetIntent", "retry", "still no network");
    }
  }

  @Override
  protected void onDestroy(){
    // The guard is cleared on destroy, so the next load error can open this screen again.
    WebViewActivity.noInternetIntentActive = false;
    super.onDestroy();
  }
}
