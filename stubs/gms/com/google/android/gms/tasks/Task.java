// Stand-in for Google Play services' location client: the result of a call that the stand-in has
// already handed on to Android's LocationManager, so every Task is finished when returned.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Calls the listener later on the main thread if this Task succeeded. */
    public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener) {
        if (exception == null) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    /** Calls the listener later on the main thread if this Task failed. */
    public Task<T> addOnFailureListener(final Activity activity, final OnFailureListener listener) {
        if (exception != null) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    // Never runs the listener inside the add call. A listener bound to an activity that has been
    // destroyed by then is dropped.
    private static void post(final Activity activity, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || !activity.isDestroyed()) {
                    call.run();
                }
            }
        });
    }
}
