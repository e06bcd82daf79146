/*
 * Stand-in for the BLE radio (see BleAir): a GATT server opened through a context belongs to that
 * context's phone, so BleAir can put it on the air at the phone's address.
 */
package jp.obririx.stubs;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

@Implements(BluetoothManager.class)
public class ShadowBleManager extends ShadowBluetoothManager {
    @Implementation
    @Override
    protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback,
                                                 int transport) {
        BluetoothGattServer server = super.openGattServer(context, callback, transport);
        BleAir.opened(context, server);
        return server;
    }
}
