/*
 * Stand-in for the radio between BLE phones, which Robolectric's Bluetooth shadows leave out.
 * A peer phone is put in range at an address (place); a GATT client on this phone that connects to
 * that address reaches the GATT servers the peer phone opened, and the link carries what a phone's
 * stack carries: the connection and its end on both sides, service discovery (the client gets its
 * own copies of the peer's services), the MTU exchange, reads and writes answered by the server's
 * responses (a read response carries up to MTU - 1 bytes; a full one is followed by a read at the
 * next offset, up to the 512 bytes of an attribute), notifications to a client that enabled them.
 * Callbacks come on one "air" thread, as a phone's come on a binder thread, never inside the call
 * that caused them. An advertisement heard from a peer becomes the ScanResult a scanner reports
 * (hear).
 */
package jp.obririx.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

public final class BleAir {
    /** What a phone tells apps without LOCAL_MAC_ADDRESS as its own address. */
    private static final String HIDDEN_ADDRESS = "02:00:00:00:00:00";
    private static final int DEFAULT_MTU = 23;
    private static final int MAX_MTU = 517;
    private static final int MAX_VALUE = 512;
    /** HCI reason a client sees when the peer ends the connection. */
    private static final int PEER_TERMINATED = 0x13;

    private static final ExecutorService sAir = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-air");
        thread.setDaemon(true);
        return thread;
    });
    /** GATT servers opened, by the phone (context) that opened them. */
    private static final Map<Context, List<BluetoothGattServer>> sServers = new HashMap<>();
    /** Links to peers, by the peer's address. */
    private static final Map<String, Link> sLinks = new HashMap<>();
    /** Each connected client and its link. */
    private static final Map<BluetoothGatt, Link> sClients = new HashMap<>();
    /** Requests waiting for the server's response, by request id. */
    private static final Map<Integer, Waiting> sWaiting = new HashMap<>();
    private static int sNextRequest = 1;

    private BleAir() {}

    private static final class Link {
        final Context mPhone;
        /** This phone as the peer sees it. */
        final BluetoothDevice mCentral;
        final Set<BluetoothGatt> mClients = new LinkedHashSet<>();
        int mMtu = DEFAULT_MTU;

        Link(Context phone) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String address = adapter.getAddress();
            mPhone = phone;
            mCentral = adapter.getRemoteDevice(address != null ? address : HIDDEN_ADDRESS);
        }
    }

    private interface Answer {
        void answer(int status, byte[] value);
    }

    private static final class Waiting {
        final Link mLink;
        final BluetoothGatt mGatt;
        final Answer mAnswer;

        Waiting(Link link, BluetoothGatt gatt, Answer answer) {
            mLink = link;
            mGatt = gatt;
            mAnswer = answer;
        }
    }

    /** Puts the phone whose context is {@code phone} in range, at the address of {@code peer}. */
    public static void place(BluetoothDevice peer, final Context phone) {
        final String address = peer.getAddress();
        Shadows.shadowOf(peer).setGattConnectionInterceptor(gatt -> connect(gatt, address, phone));
    }

    /** What a scanner on this phone reports on hearing {@code data} advertised by {@code peer}. */
    public static ScanResult hear(BluetoothDevice peer, AdvertiseData data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Flags: LE general discoverable, no BR/EDR.
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        List<ParcelUuid> uuids = data.getServiceUuids();
        if (uuids != null && !uuids.isEmpty()) {
            // Complete list of 128-bit service UUIDs, each little-endian.
            out.write(1 + 16 * uuids.size());
            out.write(0x07);
            for (ParcelUuid uuid : uuids) {
                ByteBuffer bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                bytes.putLong(uuid.getUuid().getLeastSignificantBits());
                bytes.putLong(uuid.getUuid().getMostSignificantBits());
                out.write(bytes.array(), 0, 16);
            }
        }
        // The result has a fixed RSSI of -60 and holds only the flags and the service UUIDs,
        // always in 128-bit form. A real advertisement also carries the manufacturer data, service
        // data, device name and TX power that AdvertiseData can ask for. A phone's advertiser also
        // sends UUIDs built on the Bluetooth base UUID in their short 16- or 32-bit forms.
        return new ScanResult(peer, ScanRecord.parseFromBytes(out.toByteArray()), -60,
                              SystemClock.elapsedRealtimeNanos());
    }

    static synchronized void reset() {
        sServers.clear();
        sLinks.clear();
        sClients.clear();
        sWaiting.clear();
    }

    static synchronized void opened(Context phone, BluetoothGattServer server) {
        List<BluetoothGattServer> servers = sServers.get(phone);
        if (servers == null) {
            servers = new ArrayList<>();
            sServers.put(phone, servers);
        }
        servers.add(server);
    }

    private static void air(final Runnable task) {
        sAir.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    private static BluetoothGattCallback client(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private static BluetoothGattServerCallback server(BluetoothGattServer server) {
        return ((ShadowBluetoothGattServer) Shadow.extract(server)).getGattServerCallback();
    }

    private static ShadowBleGatt shadow(BluetoothGatt gatt) {
        return (ShadowBleGatt) Shadow.extract(gatt);
    }

    private static synchronized List<BluetoothGattServer> serversOf(Context phone) {
        List<BluetoothGattServer> servers = sServers.get(phone);
        return servers == null ? new ArrayList<>() : new ArrayList<>(servers);
    }

    private static synchronized Link linkOf(BluetoothGatt gatt) {
        return sClients.get(gatt);
    }

    /** The connected link from this phone's device to the phone that owns {@code server}. */
    private static Link linkTo(BluetoothGattServer server, BluetoothDevice device) {
        for (Link link : sLinks.values()) {
            if (link.mCentral.equals(device) && !link.mClients.isEmpty()
                    && serversOf(link.mPhone).contains(server)) {
                return link;
            }
        }
        return null;
    }

    /** The peer's server holding the service of {@code characteristic}. */
    private static BluetoothGattServer owner(Link link, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || characteristic.getService() == null) {
            return null;
        }
        for (BluetoothGattServer server : serversOf(link.mPhone)) {
            BluetoothGattService service = server.getService(characteristic.getService().getUuid());
            if (service != null && service.getCharacteristic(characteristic.getUuid()) != null) {
                return server;
            }
        }
        return null;
    }

    private static BluetoothGattCharacteristic peerSide(BluetoothGattServer server,
                                                        BluetoothGattCharacteristic characteristic) {
        return server.getService(characteristic.getService().getUuid())
                .getCharacteristic(characteristic.getUuid());
    }

    /** Ends the client's part in the link; the clients that were on it, to be told. */
    private static List<BluetoothGatt> drop(Link link, BluetoothGatt only) {
        List<BluetoothGatt> dropped = new ArrayList<>();
        for (Iterator<BluetoothGatt> it = link.mClients.iterator(); it.hasNext(); ) {
            BluetoothGatt gatt = it.next();
            if (only != null && only != gatt) {
                continue;
            }
            it.remove();
            sClients.remove(gatt);
            shadow(gatt).mBusy = false;
            sWaiting.values().removeIf(waiting -> waiting.mGatt == gatt);
            dropped.add(gatt);
        }
        return dropped;
    }

    private static void connect(final BluetoothGatt gatt, final String address, final Context phone) {
        air(() -> {
            final Link link;
            final List<BluetoothGattServer> servers;
            synchronized (BleAir.class) {
                // With no server on the peer nothing answers; the client gives up by itself.
                if (serversOf(phone).isEmpty() || sClients.containsKey(gatt) || shadow(gatt).isClosed()) {
                    return;
                }
                Link known = sLinks.get(address);
                if (known == null || known.mPhone != phone) {
                    known = new Link(phone);
                    sLinks.put(address, known);
                }
                link = known;
                link.mClients.add(gatt);
                sClients.put(gatt, link);
                // A second client on a link that is up makes no new connection for the peer.
                servers = link.mClients.size() == 1 ? serversOf(phone) : Collections.emptyList();
            }
            for (BluetoothGattServer server : servers) {
                server(server).onConnectionStateChange(link.mCentral, BluetoothGatt.GATT_SUCCESS,
                                                       BluetoothProfile.STATE_CONNECTED);
            }
            client(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                                                 BluetoothProfile.STATE_CONNECTED);
        });
    }

    static void disconnect(final BluetoothGatt gatt, final boolean report) {
        final Link link;
        final boolean last;
        synchronized (BleAir.class) {
            link = sClients.get(gatt);
            if (link == null) {
                return;
            }
            drop(link, gatt);
            last = link.mClients.isEmpty();
        }
        air(() -> {
            if (last) {
                for (BluetoothGattServer server : serversOf(link.mPhone)) {
                    server(server).onConnectionStateChange(link.mCentral, BluetoothGatt.GATT_SUCCESS,
                                                           BluetoothProfile.STATE_DISCONNECTED);
                }
            }
            if (report) {
                client(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                                                     BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    static boolean discover(final BluetoothGatt gatt) {
        final Link link = linkOf(gatt);
        if (link == null) {
            return false;
        }
        air(() -> {
            // The client gets only the services that apps on the peer added; a phone's stack would
            // also list the Generic Access and Generic Attribute services that it hosts itself.
            List<BluetoothGattService> copies = new ArrayList<>();
            for (BluetoothGattServer server : serversOf(link.mPhone)) {
                for (BluetoothGattService service : server.getServices()) {
                    copies.add(copy(service));
                }
            }
            synchronized (BleAir.class) {
                if (sClients.get(gatt) != link) {
                    return;
                }
                shadow(gatt).mServices.clear();
                shadow(gatt).mServices.addAll(copies);
                shadow(gatt).mNotifying.clear();
            }
            client(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    private static BluetoothGattService copy(BluetoothGattService service) {
        BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    characteristic.getUuid(), characteristic.getProperties(), 0);
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                c.addDescriptor(new BluetoothGattDescriptor(descriptor.getUuid(), 0));
            }
            copy.addCharacteristic(c);
        }
        return copy;
    }

    static boolean requestMtu(final BluetoothGatt gatt, int mtu) {
        final Link link = linkOf(gatt);
        if (link == null) {
            return false;
        }
        // The agreed MTU is just the request held within 23 to 517, so a request of 600 agrees on
        // 517 and one of 10 on 23, whatever the peer could take; in a real exchange both sides
        // state an MTU and the smaller one is used.
        final int agreed = Math.max(DEFAULT_MTU, Math.min(mtu, MAX_MTU));
        air(() -> {
            if (linkOf(gatt) != link) {
                return;
            }
            link.mMtu = agreed;
            for (BluetoothGattServer server : serversOf(link.mPhone)) {
                server(server).onMtuChanged(link.mCentral, agreed);
            }
            client(gatt).onMtuChanged(gatt, agreed, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** Starts a request that waits for the server's response; null when the client is busy. */
    private static synchronized Integer begin(BluetoothGatt gatt, Link link, Answer answer) {
        if (sClients.get(gatt) != link || shadow(gatt).mBusy) {
            return null;
        }
        shadow(gatt).mBusy = true;
        int id = sNextRequest++;
        sWaiting.put(id, new Waiting(link, gatt, answer));
        return id;
    }

    private static void finish(int id, int status, byte[] value) {
        final Waiting waiting;
        synchronized (BleAir.class) {
            waiting = sWaiting.remove(id);
            if (waiting == null) {
                return;
            }
            shadow(waiting.mGatt).mBusy = false;
        }
        waiting.mAnswer.answer(status, value);
    }

    static boolean read(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final Link link = linkOf(gatt);
        if (link == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        final BluetoothGattServer server = owner(link, characteristic);
        if (server == null) {
            return false;
        }
        return read(gatt, link, server, peerSide(server, characteristic), characteristic,
                    new ByteArrayOutputStream());
    }

    /** Reads the value from the end of what {@code got} holds. */
    private static boolean read(final BluetoothGatt gatt, final Link link,
                                final BluetoothGattServer server,
                                final BluetoothGattCharacteristic peer,
                                final BluetoothGattCharacteristic characteristic,
                                final ByteArrayOutputStream got) {
        final int offset = got.size();
        final Integer id = begin(gatt, link, (status, value) -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] part = value == null ? new byte[0] : value;
                got.write(part, 0, Math.min(part.length, link.mMtu - 1));
                if (part.length >= link.mMtu - 1 && got.size() < MAX_VALUE
                        && read(gatt, link, server, peer, characteristic, got)) {
                    return;
                }
                value = Arrays.copyOf(got.toByteArray(), Math.min(got.size(), MAX_VALUE));
                characteristic.setValue(value);
            }
            client(gatt).onCharacteristicRead(gatt, characteristic, value == null ? new byte[0] : value,
                                              status);
        });
        if (id == null) {
            return false;
        }
        air(() -> server(server).onCharacteristicReadRequest(link.mCentral, id, offset, peer));
        return true;
    }

    static boolean write(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final Link link = linkOf(gatt);
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (link == null || (characteristic.getProperties() & writable) == 0
                || characteristic.getValue() == null) {
            return false;
        }
        final BluetoothGattServer server = owner(link, characteristic);
        if (server == null) {
            return false;
        }
        final BluetoothGattCharacteristic peer = peerSide(server, characteristic);
        final byte[] value = characteristic.getValue().clone();
        final boolean response =
                characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        final Integer id = begin(gatt, link,
                (status, ignored) -> client(gatt).onCharacteristicWrite(gatt, characteristic, status));
        if (id == null) {
            return false;
        }
        air(() -> {
            // The whole value goes to the server in one request at offset 0 with preparedWrite
            // false, however long it is; a phone's stack sends a write with response longer than
            // MTU - 3 bytes as prepared writes at rising offsets instead.
            server(server).onCharacteristicWriteRequest(link.mCentral, id, peer, false, response, 0, value);
            // A write without response is done once it is sent.
            if (!response) {
                finish(id, BluetoothGatt.GATT_SUCCESS, null);
            }
        });
        return true;
    }

    static boolean writeDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        final Link link = linkOf(gatt);
        if (link == null || descriptor.getValue() == null) {
            return false;
        }
        final BluetoothGattServer server = owner(link, descriptor.getCharacteristic());
        if (server == null) {
            return false;
        }
        final BluetoothGattDescriptor peer =
                peerSide(server, descriptor.getCharacteristic()).getDescriptor(descriptor.getUuid());
        if (peer == null) {
            return false;
        }
        final byte[] value = descriptor.getValue().clone();
        final Integer id = begin(gatt, link,
                (status, ignored) -> client(gatt).onDescriptorWrite(gatt, descriptor, status));
        if (id == null) {
            return false;
        }
        air(() -> server(server).onDescriptorWriteRequest(link.mCentral, id, peer, false, true, 0, value));
        return true;
    }

    static boolean respond(BluetoothGattServer server, BluetoothDevice device, final int id,
                           final int status, byte[] value) {
        synchronized (BleAir.class) {
            Waiting waiting = sWaiting.get(id);
            if (waiting == null || !waiting.mLink.mCentral.equals(device)
                    || !serversOf(waiting.mLink.mPhone).contains(server)) {
                return false;
            }
        }
        final byte[] answer = value == null ? null : value.clone();
        air(() -> finish(id, status, answer));
        return true;
    }

    static boolean notify(final BluetoothGattServer server, final BluetoothDevice device,
                          final BluetoothGattCharacteristic characteristic) {
        final Link link;
        final List<BluetoothGatt> clients;
        final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        final BluetoothGattService service = characteristic.getService();
        synchronized (BleAir.class) {
            link = linkTo(server, device);
            if (link == null || value == null || service == null) {
                return false;
            }
            clients = new ArrayList<>(link.mClients);
        }
        air(() -> {
            for (BluetoothGatt gatt : clients) {
                BluetoothGattCharacteristic taken = null;
                synchronized (BleAir.class) {
                    if (sClients.get(gatt) != link) {
                        continue;
                    }
                    for (BluetoothGattCharacteristic c : shadow(gatt).mNotifying) {
                        if (c.getUuid().equals(characteristic.getUuid())
                                && c.getService().getUuid().equals(service.getUuid())) {
                            taken = c;
                        }
                    }
                }
                if (taken != null) {
                    taken.setValue(value);
                    client(gatt).onCharacteristicChanged(gatt, taken, value);
                }
            }
            server(server).onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    static void cancel(BluetoothGattServer server, final BluetoothDevice device) {
        final Link link;
        final List<BluetoothGatt> clients;
        synchronized (BleAir.class) {
            link = linkTo(server, device);
            if (link == null) {
                return;
            }
            clients = drop(link, null);
        }
        air(() -> {
            for (BluetoothGattServer s : serversOf(link.mPhone)) {
                server(s).onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS,
                                                  BluetoothProfile.STATE_DISCONNECTED);
            }
            for (BluetoothGatt gatt : clients) {
                client(gatt).onConnectionStateChange(gatt, PEER_TERMINATED,
                                                     BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    static void closed(BluetoothGattServer server) {
        final List<BluetoothGatt> clients = new ArrayList<>();
        synchronized (BleAir.class) {
            for (List<BluetoothGattServer> servers : sServers.values()) {
                servers.remove(server);
            }
            for (Link link : sLinks.values()) {
                if (serversOf(link.mPhone).isEmpty()) {
                    clients.addAll(drop(link, null));
                }
            }
        }
        air(() -> {
            for (BluetoothGatt gatt : clients) {
                client(gatt).onConnectionStateChange(gatt, PEER_TERMINATED,
                                                     BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }
}
