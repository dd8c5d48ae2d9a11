/*
 * Stand-in for the Facebook SDK's CallbackManager. The Facebook login screen is the host's part:
 * it answers the login request with RESULT_OK and the user id, token and expiry (milliseconds since
 * the epoch) in the extras named in LoginManager, or with RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Date;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginCallbackManager();
        }
    }

    class LoginCallbackManager implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        public void setLoginCallback(FacebookCallback<LoginResult> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.LOGIN_REQUEST_CODE || callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(LoginManager.EXTRA_USER_ID) != null
                    && data.getStringExtra(LoginManager.EXTRA_TOKEN) != null && data.hasExtra(LoginManager.EXTRA_EXPIRES)) {
                AccessToken token = new AccessToken(data.getStringExtra(LoginManager.EXTRA_TOKEN),
                        data.getStringExtra(LoginManager.EXTRA_USER_ID), new Date(data.getLongExtra(LoginManager.EXTRA_EXPIRES, 0)));
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onError(new FacebookException("login failed with result " + resultCode));
            }
            return true;
        }
    }
}
