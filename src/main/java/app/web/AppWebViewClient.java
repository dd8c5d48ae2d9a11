/*
 * Drives a WebView for the portal app through static state in WebViewActivity. Page start and
 * finish toggle the shared progress bar, and the noInternetShown flag suppresses the bar once.
 * Connection-type load errors on URLs that look like full pages open the no-internet screen, while
 * errors on assets, AJAX, ad or tracking URLs are only logged. Links to the portal host load in
 * place and update homeUrl. Other URLs go to external apps, with per-scheme fallbacks when no app
 * can open them. Each callback exists twice, as a deprecated string form and a request-based form,
 * and the two must stay in step.
 */
package app.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import bg.fenberio.R;
import bg.fenberio.activity.MainActivity;
import bg.fenberio.activity.WebViewActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.AppLog;
import app.core.NetworkChecker;

/**
 * Subclass extending WebViewClient for overriding callback methods.
 */
public class AppWebViewClient extends WebViewClient {

    /**
     * The static progress bar may be null when no activity has set it, so every access in this
     * class is guarded.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // hide loading progressBar
        if (null!=WebViewActivity.progressBar)
            WebViewActivity.progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    /**
     * noInternetShown is a one-shot flag: the first page start after it is set keeps the bar
     * hidden and clears the flag, so later page starts show the bar again.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // show loading progressBar or hide when No Internet is shown
        if (WebViewActivity.noInternetShown) {
            WebViewActivity.noInternetShown = false;
            if (null!=WebViewActivity.progressBar)
                WebViewActivity.progressBar.setVisibility(View.GONE);
        } else {
            if (null!=WebViewActivity.progressBar)
                WebViewActivity.progressBar.setVisibility(View.VISIBLE);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // While the no-internet intent is active, errors go straight to super, with no stopLoading
        // call and no further no-internet screen.
        if (!WebViewActivity.noInternetIntentActive) {
            // Code below stops loading when onReceivedError is called
            try{
                // A failure to stop loading is only logged to Crashlytics, so error classification
                // still runs.
                view.stopLoading();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
            AppLog.log("i", "WebViewController","deprecation onReceivedError","WebView: "+view.toString()+"; WebResourceRequest URL: "+failingUrl);
            AppLog.log("i", "WebViewController","deprecation onReceivedError","#"+errorCode+": "+description);
            //If error is thrown by exact those error codes
            if (errorCode == ERROR_UNKNOWN || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                // Extending regex for those Ajax calls not related with No Internet
                if (
                        !failingUrl.matches(".*(\\.css|\\.doc|\\.gif|\\.htm|\\.html|\\.ico|\\.jpeg|\\.jpg|\\.js|\\.pdf|\\.php|\\.png|\\.xml|\\.woff|\\.webp).*") &&
                        !failingUrl.matches(".*(ajax).*") &&
                        !failingUrl.matches(".*(ads|adserver|analytics|api|cdn|collect|cookie|doubleclick|embed|event|extreme-dm|impression|pagead|pageview|payload|pixel|player|redir|rtb|sdk|static|status|stream|svg|ytimg).*") &&
                        !failingUrl.matches(".*(adnxs|adspirit|bidswitch|criteo|facebook|gemius|google|openx|nexage|pubmatic|rubicon|rtbhouse|sociomantic|taboola|vbox|yahoo|yield|youtube).*") &&
                        !failingUrl.matches(".*(realtime\\.webportal\\.example).*")
                    ) {
                    // Reached only for unknown, host-lookup, connect or timeout errors on a URL
                    // matching none of the patterns: file extensions, "ajax", ad, analytics and
                    // API keywords, third-party service names, or the portal's realtime host. Each
                    // pattern is wrapped in .*, so matching is by substring anywhere in the URL.
                    // For example, a failing ".../news.html" contains ".htm" and a path containing
                    // "event" also matches, so both are logged as AJAX SKIP instead of showing the
                    // screen.
                    WebViewActivity.showNoInternet("deprecation onReceivedError", failingUrl);
                }else{
                    AppLog.log("i", "WebViewController","deprecation onReceivedError","AJAX SKIP");
                }
            }
        }
        // super runs on every path, whether the error was shown, skipped or ignored.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Same guard as the string-based overload, applied to the error delivered with a
        // WebResourceRequest.
        if (!WebViewActivity.noInternetIntentActive) {
            // Code below stops loading when onReceivedError is called
            try{
                view.stopLoading();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
            // The request method and headers are logged here as well, which the deprecated
            // overload cannot provide.
            AppLog.log("i", "WebViewController", "TargetApi onReceivedError", "WebView: " + view.toString()
                    + "; WebResourceRequest Method: " + request.getMethod()
                    + "; WebResourceRequest Headers: " + request.getRequestHeaders()
                    + "; WebResourceRequest URL: " + request.getUrl());
            int errorCode = error.getErrorCode();
            AppLog.log("i", "WebViewController","TargetApi onReceivedError","#" + errorCode + ": " + error.getDescription().toString());
            //If error is thrown by exact those error codes
            if (errorCode == ERROR_UNKNOWN || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                // Extending regex for those Ajax calls not related with No Internet
                String urlWebRequest = request.getUrl().toString();
                // This uses the same error codes and pattern list as the deprecated overload,
                // tested against the request URL string; a change to one list must be mirrored in
                // the other to keep both API paths consistent.
                if (
                        !urlWebRequest.matches(".*(\\.css|\\.doc|\\.gif|\\.htm|\\.html|\\.ico|\\.jpeg|\\.jpg|\\.js|\\.pdf|\\.php|\\.png|\\.xml|\\.woff|\\.webp).*") &&
                        !urlWebRequest.matches(".*(ajax).*") &&
                        !urlWebRequest.matches(".*(ads|adserver|analytics|api|cdn|collect|cookie|doubleclick|embed|event|extreme-dm|impression|pagead|pageview|payload|pixel|player|redir|rtb|sdk|static|status|stream|svg|ytimg).*") &&
                        !urlWebRequest.matches(".*(adnxs|adspirit|bidswitch|criteo|facebook|gemius|google|openx|nexage|pubmatic|rubicon|rtbhouse|sociomantic|taboola|vbox|yahoo|yield|youtube).*") &&
                        !urlWebRequest.matches(".*(realtime\\.webportal\\.example).*")
                    ) {
                    WebViewActivity.showNoInternet("TargetApi onReceivedError", urlWebRequest);
                } else {
                    AppLog.log("i", "WebViewController","onReceivedError","AJAX SKIP");
                }
            }
        }
        super.onReceivedError(view, request, error);
    }

    /**
     * Returning false lets the WebView load the URL itself, and returning true means the URL was
     * handled here. Portal hosts load in place, other URLs are handed to an external app, and with
     * no network the no-internet screen is shown.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        AppLog.log("i", "WebViewController", "TargetApi shouldOverrideUrlLoading", "url: " + url.toString());
        // Connectivity is checked afresh on every navigation.
        NetworkChecker networkChecker = new NetworkChecker(view.getContext());
        if (networkChecker.isNetworkAvailable()) {
            // webpages loaded within the app
            if (isPortalHost(url.getHost())) {
                // show loading progressBar
                if (null!=WebViewActivity.progressBar) WebViewActivity.progressBar.setVisibility(View.VISIBLE);
                // set homeUrl to the url that is loading
                WebViewActivity.homeUrl=url.toString();
                // homeUrl now holds the URL about to load, so later code reading it sees the
                // latest in-portal page.
                return false;
            }
            // handle some URL Schemes
            try {
                // Every non-portal URL, including plain http links to other sites, is handed to
                // whatever app handles ACTION_VIEW; on success, true is returned at the end so the
                // WebView stays on its current page.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Reached only when no installed app accepts the intent; the scheme picks a
                // message or an alternative.
                switch (url.getScheme()) {
                    case "mailto":
                        Toast.makeText(view.getContext(), MainActivity.appContext.getResources().getString(R.string.no_mail_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "geo":
                        // open the geo location as a Google Maps web link
                        String[] geo = url.toString().split("\\?");
                        // For "geo:1.5,2.5?q=cafe" the split gives "geo:1.5,2.5" and "q=cafe", so
                        // the maps query becomes "q=cafe&ll=geo:1.5,2.5"; without a "?" the query
                        // part is empty and starts with "&ll=".
                        String q = "http://maps.google.com/maps/?"+(geo.length > 1 ? geo[1] : "")+"&ll="+geo[0];
                        Intent intentGeo = new Intent(Intent.ACTION_VIEW, Uri.parse(q));
                        view.getContext().startActivity(intentGeo);
                        break;
                    case "fb-messenger":
                        Toast.makeText(view.getContext(), MainActivity.appContext.getResources().getString(R.string.no_messenger_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "viber":
                        Toast.makeText(view.getContext(), MainActivity.appContext.getResources().getString(R.string.no_viber_installed), Toast.LENGTH_LONG).show();
                        break;
                        // Other unopenable schemes are only logged, and true is still returned, so
                        // nothing loads.
                        default:
                        FirebaseCrashlytics.getInstance().log(e.toString());
                }
            }
        } else {
            // Without a network the no-internet screen is shown, yet false still lets the WebView
            // attempt the URL.
            WebViewActivity.showNoInternet("TargetApi shouldOverrideUrlLoading", url.toString());
            return false;
        }
        return true;
    }

    /**
     * String-based variant for older API levels, with the same flow; here homeUrl gets the raw
     * string, and the geo split works on it directly.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLog.log("i", "WebViewController", "deprecation shouldOverrideUrlLoading", "url: " + url);
        Uri urlUri = Uri.parse(url);
        NetworkChecker networkChecker = new NetworkChecker(view.getContext());

        if (networkChecker.isNetworkAvailable()) {
            // webpages loaded within the app
            if (isPortalHost(urlUri.getHost())) {
                // show loading progressBar
                if (null!=WebViewActivity.progressBar) WebViewActivity.progressBar.setVisibility(View.VISIBLE);
                // set homeUrl to the url that is loading
                WebViewActivity.homeUrl=url;
                return false;
            }
            // handle some URL Schemes
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                switch (urlUri.getScheme()) {
                    case "mailto":
                        Toast.makeText(view.getContext(), MainActivity.appContext.getResources().getString(R.string.no_mail_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "geo":
                        // open the geo location as a Google Maps web link
                        String[] geo = url.split("\\?");
                        String q = "http://maps.google.com/maps/?"+(geo.length > 1 ? geo[1] : "")+"&ll="+geo[0];
                        Intent intentGeo = new Intent(Intent.ACTION_VIEW, Uri.parse(q));
                        view.getContext().startActivity(intentGeo);
                        break;
                    case "fb-messenger":
                        Toast.makeText(view.getContext(), MainActivity.appContext.getResources().getString(R.string.no_messenger_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "viber":
                        Toast.makeText(view.getContext(), MainActivity.appContext.getResources().getString(R.string.no_viber_installed), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        FirebaseCrashlytics.getInstance().log(e.toString());
                }
            }
            // True after any external handoff or fallback, so the WebView does not navigate.
            return true;
        } else {
            WebViewActivity.showNoInternet("deprecation shouldOverrideUrlLoading", url);
            return false;
        }
    }

    /**
     * Accepts the portal domain itself or any subdomain of it; the leading dot in the suffix
     * rejects hosts that only end with the same letters. A null host, as from opaque mailto: or
     * geo: URIs, returns false.
     */
    private static boolean isPortalHost(String host) {
        return host != null && (host.equals("webportal.example") || host.endsWith(".webportal.example"));
    }

}
