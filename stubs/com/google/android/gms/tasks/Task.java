/*
 * Stand-in for Google Play services' Task: the sign-in stand-in hands out tasks that are already
 * complete, so listeners are called at once.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The activity is ignored and the listener runs at once on the caller's thread. Play
        // services calls it on the main thread and removes it when the activity stops.
        listener.onComplete(this);
        return this;
    }
}
