/* Stand-in for Play's licence check callback (not served by any registry here): the answer of LicenseChecker.checkAccess. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
