/* Stand-in for Play's licence check (the licence server that gates the expansion-file download;
 * not served by any registry here): the server always refuses, so every check answers dontAllow. */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with every refusal: this install holds no licence. */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once, inside this call, with no licence service query, unlike the library,
        // which asks Play's licence service and answers later.
        callback.dontAllow(NOT_LICENSED);
    }
}
