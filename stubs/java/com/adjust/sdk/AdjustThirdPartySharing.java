/* Stand-in for the Adjust SDK's AdjustThirdPartySharing (used by Tracking): the sharing choice. */
package com.adjust.sdk;

public class AdjustThirdPartySharing {
    public final Boolean isEnabled;

    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
