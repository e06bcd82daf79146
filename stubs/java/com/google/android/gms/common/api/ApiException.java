/* Stand-in for Play services' ApiException (used by GoogleImplementation; not served by any registry here):
 * a failed call's Status; its message is "<code>: <name>". */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
