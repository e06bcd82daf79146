/* Stand-in for the native engine's purchases-updated callback (IabBroadcastReceiver); see NativeCalls. */
package jp.obririx.stubs;

import jp.obririx.android.common.IabBroadcastReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IabBroadcastReceiver.class)
public class ShadowIabBroadcastReceiver extends org.robolectric.shadows.ShadowBroadcastReceiver {
    @Implementation
    protected void nativeOnReceivePurchasesUpdated() {
        // Only records the call; the real method never runs.
        NativeCalls.record("IabBroadcastReceiver.nativeOnReceivePurchasesUpdated");
    }
}
