/* Stand-in for Play services' GooglePlayServicesNotAvailableException (used by Tracking; not served by any
 * registry here): thrown when Play services are not installed. */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        // The code survives only in the message, while the library class also keeps it in its
        // public errorCode field.
        super("Google Play services not available: " + errorCode);
    }
}
