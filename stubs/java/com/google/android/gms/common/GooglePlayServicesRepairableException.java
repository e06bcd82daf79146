/* Stand-in for Play services' GooglePlayServicesRepairableException (used by Tracking; not served by any
 * registry here): thrown when Play services are installed but the user must act on them (e.g. disabled). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        // Only the message keeps the code, unlike the library class, which extends
        // UserRecoverableException and gives the code and a repair intent.
        super(connectionStatusCode + ": " + msg);
    }
}
