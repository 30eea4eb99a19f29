// Stand-in for Google Play services' location client: makes the already finished Tasks that the
// stand-in's clients return after handing each call on to Android's LocationManager.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
