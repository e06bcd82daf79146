/* Stand-in for the Bluetooth radio's SDP query (BluetoothDevice.fetchUuidsWithSdp, used by Bluetooth
 * classic), on Robolectric's shadow: with the adapter on, the query is accepted and answered, as on a
 * device, by an ACTION_UUID broadcast carrying the device's service UUIDs: those set on it (setUuids)
 * and the service records listening at its address (ShadowRfcommServerSocket). */
package jp.obririx.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSdpBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected boolean fetchUuidsWithSdp() {
        super.fetchUuidsWithSdp();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        Set<ParcelUuid> uuids = new LinkedHashSet<>();
        if (getUuids() != null) {
            uuids.addAll(Arrays.asList(getUuids()));
        }
        uuids.addAll(ShadowRfcommServerSocket.records(realDevice.getAddress()));
        Intent answer = new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice);
        if (!uuids.isEmpty()) {
            answer.putExtra(BluetoothDevice.EXTRA_UUID, uuids.toArray(new ParcelUuid[0]));
        }
        Context app = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(answer));
        return true;
    }
}
