/* Stand-in for Play services' Status (used by GoogleImplementation through ApiException.getStatus; not served
 * by any registry here): a status code with its name. */
package com.google.android.gms.common.api;

public final class Status {
    /** Status codes of Play services' CommonStatusCodes and GoogleSignInStatusCodes that the stand-ins give. */
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int API_NOT_CONNECTED = 17;
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusMessage + ", code=" + mStatusCode + "}";
    }
}
