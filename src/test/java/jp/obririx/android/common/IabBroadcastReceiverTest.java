/*
 * Checks that a PURCHASES_UPDATED broadcast aimed at the app's own package reaches
 * IabBroadcastReceiver's native callback exactly once, as recorded by NativeCalls.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import jp.obririx.stubs.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabBroadcastReceiverTest {

    @Test
    public void purchasesUpdatedBroadcastReachesNative() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName()));
        // Robolectric holds broadcast delivery on the paused main looper, so it must be idled
        // before the receiver runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeCalls.of("IabBroadcastReceiver.nativeOnReceivePurchasesUpdated").size());
    }
}
