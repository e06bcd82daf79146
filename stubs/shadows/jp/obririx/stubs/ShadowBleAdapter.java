/*
 * Stand-in for a BLE phone's Bluetooth controller (Robolectric's adapter shadow reports neither):
 * like a phone that can be a BLE peripheral, it offers offloaded scan filtering and offloaded scan
 * batching, and, as on a device, only while Bluetooth is on. As on a device, an RFCOMM listener
 * (Bluetooth classic) can't be made while Bluetooth is off: its creation throws IOException.
 */
package jp.obririx.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.UUID;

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

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        if (!isEnabled()) {
            ShadowBleAdapter.<RuntimeException>raise(new IOException("Error: -1"));
        }
        return super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
    }

    /** Throws the checked exception that the device's method declares and the shadow's can't. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }
}
