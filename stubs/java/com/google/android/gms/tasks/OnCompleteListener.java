/* Stand-in for Play services' tasks API (used by GoogleImplementation and FirebaseMessagingServiceDerived;
 * not served by any registry here): the listener a Task calls once it is complete. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
