/*
 * Stand-in for Google Sign-In's client. The sign-in screen itself belongs to the host (Google Play
 * services); here it is only the intent that names it, answered by the activity result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.email);
    }

    // The stand-in keeps no account between sign-ins, so signing out only completes.
    public Task<Void> signOut() {
        return new Task<>(true, null);
    }
}
