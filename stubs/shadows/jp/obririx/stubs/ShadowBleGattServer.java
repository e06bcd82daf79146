/*
 * Stand-in for the BLE radio (see BleAir), server side: responses and notifications reach the
 * connected client; cancelling a connection or closing the server drops the link.
 */
package jp.obririx.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class ShadowBleGattServer extends ShadowBluetoothGattServer {
    @RealObject private BluetoothGattServer mServer;

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset,
                                   byte[] value) {
        super.sendResponse(device, requestId, status, offset, value);
        return BleAir.respond(mServer, device, requestId, status, value);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                                                  BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        // The confirm flag is dropped, so an indication is handled like a plain notification; on
        // Android, true sends an indication, which the client must acknowledge.
        return BleAir.notify(mServer, device, characteristic);
    }

    @Implementation
    @Override
    protected void cancelConnection(BluetoothDevice device) {
        super.cancelConnection(device);
        BleAir.cancel(mServer, device);
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        BleAir.closed(mServer);
    }

    @Resetter
    public static void reset() {
        BleAir.reset();
    }
}
