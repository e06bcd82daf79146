/*
 * Stand-in for a BLE phone's Bluetooth controller (Robolectric's adapter shadow reports neither):
 * like a phone that can be a BLE peripheral, it offers offloaded scan filtering and offloaded scan
 * batching, and, as on a device, only while Bluetooth is on.
 */
package jp.obririx.stubs;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowBleAdapter extends ShadowBluetoothAdapter {
    @Implementation
    protected boolean isOffloadedFilteringSupported() {
        return isEnabled();
    }

    @Implementation
    protected boolean isOffloadedScanBatchingSupported() {
        return isEnabled();
    }
}
