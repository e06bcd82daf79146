/* Stand-in for Play services' ConnectionResult (used by GoogleImplementation; not served by any registry
 * here): the availability codes GoogleApiAvailability answers with. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
