/*
 * Stand-in for the BLE radio (see BleAir), client side: what a GATT client on this phone asks of
 * the peer (services, MTU, reads, writes, notifications, disconnect) goes to the peer's GATT
 * server, and the answers come back through the client's callback, one request at a time.
 */
package jp.obririx.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowBleGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt mGatt;

    /** The services found by the last discovery: this client's copies of the peer's. */
    final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
    /** Characteristics whose notifications this client takes. */
    final Set<BluetoothGattCharacteristic> mNotifying = new HashSet<BluetoothGattCharacteristic>();
    /** A read or write is waiting for its answer; the stack takes no other until it comes. */
    boolean mBusy;

    @Implementation
    @Override
    protected void disconnect() {
        BleAir.disconnect(mGatt, true);
    }

    @Implementation
    @Override
    protected void close() {
        BleAir.disconnect(mGatt, false);
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return BleAir.discover(mGatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        synchronized (BleAir.class) {
            return new ArrayList<BluetoothGattService>(mServices);
        }
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        synchronized (BleAir.class) {
            for (BluetoothGattService service : mServices) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return BleAir.requestMtu(mGatt, mtu);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                    boolean enable) {
        synchronized (BleAir.class) {
            if (!mServices.contains(characteristic.getService())) {
                return false;
            }
            if (enable) {
                mNotifying.add(characteristic);
            } else {
                mNotifying.remove(characteristic);
            }
            return true;
        }
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return BleAir.read(mGatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return BleAir.write(mGatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return BleAir.writeDescriptor(mGatt, descriptor);
    }
}
