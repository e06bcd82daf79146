/* Stand-in for the Bluetooth radio's RFCOMM listener (the device side of
 * android.bluetooth.BluetoothServerSocket), on Robolectric's shadow: from creation until close, the
 * socket holds a service record for its UUID at this adapter's address, which ShadowRfcommSocket.connect()
 * reaches and ShadowSdpBluetoothDevice's SDP answer lists; accept() returns the joined socket; close()
 * wakes a blocked accept(), which then throws, as on a device. */
package jp.obririx.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothServerSocket.class)
public class ShadowRfcommServerSocket extends ShadowBluetoothServerSocket {
    /** Listening sockets by "address/uuid". */
    private static final Map<String, ShadowRfcommServerSocket> LISTENING = new ConcurrentHashMap<>();
    private static final Object CLOSED = new Object();

    @RealObject private BluetoothServerSocket realSocket;
    private final LinkedBlockingQueue<Object> pending = new LinkedBlockingQueue<>();
    private String key;
    private boolean closed;

    @Implementation
    protected void __constructor__(int type, boolean auth, boolean encrypt, ParcelUuid uuid) {
        Shadow.invokeConstructor(BluetoothServerSocket.class, realSocket,
                ClassParameter.from(int.class, type), ClassParameter.from(boolean.class, auth),
                ClassParameter.from(boolean.class, encrypt), ClassParameter.from(ParcelUuid.class, uuid));
        if (uuid != null) {
            key = BluetoothAdapter.getDefaultAdapter().getAddress() + "/" + uuid.getUuid();
            LISTENING.put(key, this);
        }
    }

    /** The service UUIDs listened on at this address (its SDP records). */
    static List<ParcelUuid> records(String address) {
        List<ParcelUuid> uuids = new ArrayList<>();
        for (String k : LISTENING.keySet()) {
            if (k.startsWith(address + "/")) {
                uuids.add(ParcelUuid.fromString(k.substring(address.length() + 1)));
            }
        }
        return uuids;
    }

    /** Queues an incoming connection for accept(); false when nothing listens there. */
    static boolean deliver(String address, UUID uuid, BluetoothSocket socket) {
        ShadowRfcommServerSocket server = LISTENING.get(address + "/" + uuid);
        return server != null && server.offer(socket);
    }

    private synchronized boolean offer(BluetoothSocket socket) {
        return !closed && pending.add(socket);
    }

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        Object next;
        try {
            next = timeout < 0 ? pending.take() : pending.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (next == null) {
            throw new IOException("Try again");
        }
        if (next == CLOSED) {
            pending.add(CLOSED);
            throw new IOException("socket closed");
        }
        return (BluetoothSocket) next;
    }

    @Implementation
    @Override
    protected synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (key != null) {
            LISTENING.remove(key, this);
        }
        for (Object waiting : pending) {
            ((BluetoothSocket) waiting).close();
        }
        pending.clear();
        pending.add(CLOSED);
        super.close();
    }

    @Resetter
    public static void reset() {
        LISTENING.clear();
    }
}
