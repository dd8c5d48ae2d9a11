/*
 * Hosts the Facebook SDK login. onCreate registers a callback and starts a read-permission login,
 * and the SDK's answer comes back through onActivityResult into the callback manager. Every
 * outcome finishes the activity. On success, the user id, the token and the remaining lifetime in
 * seconds go to WebViewActivity.postFacebookLogin.
 */
package bg.fenberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppLog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Runs the Facebook login and hands its token to WebViewActivity.postFacebookLogin.
 */
public class FacebookLogin extends Activity {
  private CallbackManager callbackManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The callback manager must exist before the login starts, because onActivityResult forwards
    // every result to it.
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        // Seconds left before the token expires: an expiry one hour ahead gives about 3600, and an
        // expiry in the past gives a negative number.
        long expiresIn = (accessToken.getExpires().getTime() - System.currentTimeMillis()) / 1000;
        AppLog.log("i", "FacebookLogin", "onSuccess", "user: " + accessToken.getUserId());
        WebViewActivity.postFacebookLogin(accessToken.getUserId(), accessToken.getToken(), String.valueOf(expiresIn));
        finish();
      }

      @Override
      public void onCancel() {
        AppLog.log("i", "FacebookLogin", "onCancel", "login cancelled");
        finish();
      }

      @Override
      public void onError(FacebookException error) {
        AppLog.log("e", "FacebookLogin", "onError", error.toString());
        finish();
      }
    });
    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this forwarding, the registered callback never receives the login result.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  public static void logout(){
    LoginManager.getInstance().logOut();
  }
}
