/* Stand-in for Play services' tasks API (used by the Play services and Firebase stand-ins; not served by any
 * registry here): tasks already complete with a result or a failure. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<TResult>(null, e);
    }
}
