/*
 * Runs the device as a Bluetooth LE GATT server that advertises one service and exchanges byte
 * messages with connecting centrals. The constructor builds a service of four characteristics and
 * opens the server. Server callbacks find a per-device Socket in mSocketMap, created on connect
 * and removed on disconnect or abort, and hand it each request. A central writes its header to
 * reach CONNECTING and the application accepts it. Uplink writes then fill the socket's receive
 * queue, while send goes through the shared Sender, which notifies on the downlink one message at
 * a time.
 */
package jp.obririx.peerlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

public class Peripheral {
    private static final String TAG = "Peripheral";

    // Client Characteristic Configuration descriptor
    private static final String CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";
    /**
     * Capacity in bytes of each prepared-write reassembly buffer; a prepared chunk whose offset
     * plus length passes it is refused and the link aborted.
     */
    private static final int MAX_CHARACTERISTIC_VALUE_LENGTH = 512;

    /**
     * Random per instance; serialized into the header that centrals read and also used as the UUID
     * of the descriptor on the peripheral-advertisement characteristic.
     */
    private final UUID mUuid = UUID.randomUUID();
    private Context mContext;
    private Config mConfig;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothGattServer mBluetoothGattServer;
    /**
     * Set by the constructor and to INACTIVATED by destruct; startAdvertise and stopAdvertise
     * refuse unless it is ACTIVATED.
     */
    private State mState = State.UNSUPPORTED;
    /**
     * Goes INACTIVATED to ACTIVATING in startAdvertise, then to ACTIVATED or back to INACTIVATED
     * in mAdvertiseCallback; stopAdvertise returns it to INACTIVATED.
     */
    private AdvertiseState mAdvertiseState = AdvertiseState.INACTIVATED;
    /**
     * One socket per connected device. registerSocket and unregisterSocket also lock on the map so
     * that a containsKey check and the put or remove after it act as one step.
     */
    private final Map<BluetoothDevice, Socket> mSocketMap
            = new ConcurrentHashMap<BluetoothDevice, Socket>();
    /**
     * Created only when the constructor reaches ACTIVATED; while null, Socket.send and
     * onNotificationSent return early.
     */
    private Sender mSender;
    /**
     * Completes the asynchronous start begun by startAdvertise: failure returns the state to
     * INACTIVATED so a later startAdvertise may try again, success moves it to ACTIVATED so
     * stopAdvertise is allowed.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Logger.e(TAG, new StringBuilder().append("Failed to start advertise.")
                    .append(" (")
                    .append("errorCode = ")
                    .append(errorCode)
                    .append(")")
                    .toString());

            mAdvertiseState = AdvertiseState.INACTIVATED;
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.e(TAG, new StringBuilder().append("Succeed in start advertise.")
                    .append(" (")
                    .append("settingsInEffect = ")
                    .append(settingsInEffect.toString())
                    .append(")")
                    .toString());

            mAdvertiseState = AdvertiseState.ACTIVATED;
        }
    };
    /**
     * Routes each server event to the Socket registered for its device. A request from a device
     * with no socket, or a connection change with a failed status, goes to abort, which cancels
     * the connection and drops any map entry without answering the request.
     */
    private final BluetoothGattServerCallback mBluetoothGattServerCallback
            = new BluetoothGattServerCallback() {
                @Override
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                                        int offset,
                                                        BluetoothGattCharacteristic
                                                                characteristic) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    Socket socket = mSocketMap.get(device);
                    if (socket == null) {
                        abort(device);
                        return;
                    }

                    socket.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                }

                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                         BluetoothGattCharacteristic characteristic,
                                                         boolean preparedWrite,
                                                         boolean responseNeeded, int offset,
                                                         byte[] value) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    Socket socket = mSocketMap.get(device);
                    if (socket == null) {
                        abort(device);
                        return;
                    }

                    socket.onCharacteristicWriteRequest(device, requestId, characteristic,
                                                        preparedWrite, responseNeeded, offset,
                                                        value);
                }

                @Override
                public void onConnectionStateChange(BluetoothDevice device, int status,
                                                    int newState) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    // A non-success status drops the device whatever newState says, so no socket
                    // is created for a failed connect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        abort(device);
                        return;
                    }

                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            // A device that already has a socket makes registration fail, and the
                            // connection is cancelled rather than the existing socket being
                            // replaced.
                            if (!registerSocket(device)) {
                                abort(device);
                                return;
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Removes and destructs the socket; a disconnect for a device not in
                            // the map is ignored.
                            unregisterSocket(device);
                            break;
                    }
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
                                                    int offset, BluetoothGattDescriptor descriptor) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    Socket socket = mSocketMap.get(device);
                    if (socket == null) {
                        abort(device);
                        return;
                    }

                    socket.onDescriptorReadRequest(device, requestId, offset, descriptor);
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                                     BluetoothGattDescriptor descriptor,
                                                     boolean preparedWrite, boolean responseNeeded,
                                                     int offset, byte[] value) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    Socket socket = mSocketMap.get(device);
                    if (socket == null) {
                        abort(device);
                        return;
                    }

                    socket.onDescriptorWriteRequest(device, requestId, descriptor,
                                                    preparedWrite, responseNeeded, offset, value);
                }

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId,
                                           boolean execute) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    Socket socket = mSocketMap.get(device);
                    if (socket == null) {
                        abort(device);
                        return;
                    }

                    socket.onExecuteWrite(device, requestId, execute);
                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    Socket socket = mSocketMap.get(device);
                    if (socket == null) {
                        abort(device);
                        return;
                    }

                    socket.onMtuChanged(device, mtu);
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    // Notification completions are not routed per socket; they go to the shared
                    // Sender, which tracks the single notification in flight.
                    if (mSender == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    mSender.onNotificationSent(device, status);
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    if (mBluetoothGattServer == null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    // Only logged; the constructor already took the synchronous addService result
                    // as the outcome.
                    Logger.d(TAG, new StringBuilder().append("onServiceAdded: ")
                            .append("status = ")
                            .append(status)
                            .append(", service = ")
                            .append(service.getUuid().toString())
                            .toString());
                }
            };

    /**
     * Throws only for an invalid config or null context. Any other problem still yields an object,
     * with getState reporting UNSUPPORTED (no LE feature, no manager, or advertising capability
     * missing) or INACTIVATED (adapter absent or disabled, no advertiser, or a failed step while
     * building the service or opening the server). Only a complete run sets ACTIVATED and creates
     * mSender, so callers must check getState before advertising.
     */
    public Peripheral(Config config, Context context) throws IllegalArgumentException {
        mConfig = config;
        mContext = context;

        // isValid requires all seven identifier and UUID strings to be present and non-empty;
        // attributes are optional.
        if (!mConfig.isValid() || mContext == null) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A disabled adapter gives INACTIVATED rather than UNSUPPORTED. Nothing in the instance
        // runs these checks again, so construction must be repeated once Bluetooth is on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mState = State.INACTIVATED;
            return;
        }

        if (!isCapableToAdvertise(mBluetoothAdapter)) {
            Logger.e(TAG, "Unsupported peripheral mode.");

            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            mState = State.INACTIVATED;
            return;
        }

        // Builds the service from config UUIDs: a readable characteristic holding this
        // peripheral's header, a writable one that takes the central's header, a
        // write-without-response uplink and a notify-only downlink. UUID.fromString throws
        // IllegalArgumentException for a malformed string.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(mConfig.getServiceUuid()),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic peripheralAdvertisementCharacteristic
                = new BluetoothGattCharacteristic(
                UUID.fromString(mConfig.getPeripheralAdvertisementUuid()),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic centralAdvertisementCharacteristic
                = new BluetoothGattCharacteristic(
                UUID.fromString(mConfig.getCentralAdvertisementUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattCharacteristic uplinkCharacteristic
                = new BluetoothGattCharacteristic(
                UUID.fromString(mConfig.getUplinkUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattCharacteristic downlinkCharacteristic
                = new BluetoothGattCharacteristic(
                UUID.fromString(mConfig.getDownlinkUuid()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // Carries mUuid as its UUID and has no permissions.
        BluetoothGattDescriptor peripheralAdvertisementDescriptor = new BluetoothGattDescriptor(
                mUuid,
                0);

        // The downlink's configuration descriptor is writable so a central can enable
        // notifications; Socket.onDescriptorWriteRequest accepts writes only to this UUID.
        BluetoothGattDescriptor downlinkDescriptor = new BluetoothGattDescriptor(
                UUID.fromString(CONFIG_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE);

        // The header is serialized once here, so Config changes made after construction do not
        // alter what centrals read.
        byte[] value = new AdvertisementHeader(mUuid, mConfig.getServiceId(), mConfig.getId(),
                                               mConfig.getAttribute()).serialize();
        if (value == null) {
            mState = State.INACTIVATED;
            return;
        }

        if (!peripheralAdvertisementCharacteristic.setValue(value)) {
            mState = State.INACTIVATED;
            return;
        }

        if (!peripheralAdvertisementCharacteristic
                .addDescriptor(peripheralAdvertisementDescriptor)) {
            mState = State.INACTIVATED;
            return;
        }

        if (!downlinkCharacteristic.addDescriptor(downlinkDescriptor)) {
            mState = State.INACTIVATED;
            return;
        }

        if (!service.addCharacteristic(peripheralAdvertisementCharacteristic)) {
            mState = State.INACTIVATED;
            return;
        }

        if (!service.addCharacteristic(centralAdvertisementCharacteristic)) {
            mState = State.INACTIVATED;
            return;
        }

        if (!service.addCharacteristic(uplinkCharacteristic)) {
            mState = State.INACTIVATED;
            return;
        }

        if (!service.addCharacteristic(downlinkCharacteristic)) {
            mState = State.INACTIVATED;
            return;
        }

        // Opened only after the service is fully built; every earlier return leaves
        // mBluetoothGattServer null, so destruct skips closing it.
        mBluetoothGattServer = mBluetoothManager.openGattServer(mContext,
                                                                mBluetoothGattServerCallback);
        if (mBluetoothGattServer == null) {
            mState = State.INACTIVATED;
            return;
        }

        if (!mBluetoothGattServer.addService(service)) {
            mState = State.INACTIVATED;
            return;
        }

        // The Sender keeps the downlink characteristic, so every socket's send notifies through
        // the same object.
        mSender = new Sender(downlinkCharacteristic);
        mState = State.ACTIVATED;
    }

    /**
     * Stops advertising, cancels every connection, closes the server and marks the instance
     * INACTIVATED. If stopAdvertise refuses because advertising is not ACTIVATED, the advertise
     * state is forced to INACTIVATED anyway.
     */
    public void destruct() {
        if (!stopAdvertise()) {
            mAdvertiseState = AdvertiseState.INACTIVATED;
        }

        // The map is concurrent, so its iterator does not fail when abort removes the current
        // entry before it.remove runs. Each entry has its connection cancelled and its socket
        // destructed.
        Iterator<Entry<BluetoothDevice, Socket>> it = mSocketMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<BluetoothDevice, Socket> entry = it.next();

            BluetoothDevice device = entry.getKey();
            if (device != null) {
                abort(device);
            }

            Socket socket = entry.getValue();
            if (socket != null) {
                socket.destruct();
            }

            it.remove();
        }

        // clearServices runs before close. Because mState becomes INACTIVATED, startAdvertise
        // refuses from then on.
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.clearServices();
            mBluetoothGattServer.close();
        }

        mState = State.INACTIVATED;
    }

    public State getState() {
        return mState;
    }

    /**
     * True means the start was requested, not that advertising runs; the outcome comes later in
     * mAdvertiseCallback. It refuses unless the peripheral is ACTIVATED and advertising is
     * INACTIVATED, so a second call while ACTIVATING or ACTIVATED returns false.
     */
    public boolean startAdvertise() {
        if (mBluetoothLeAdvertiser == null) {
            return false;
        }

        if (mState != State.ACTIVATED || mAdvertiseState != AdvertiseState.INACTIVATED) {
            return false;
        }

        // Connectable, low-latency, high-power advertising; a timeout of 0 means the platform
        // applies no time limit.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // Only the service UUID is advertised. The header with id and attributes is read over GATT
        // after connecting.
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(UUID.fromString(mConfig.getServiceUuid())))
                .build();

        mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);

        mAdvertiseState = AdvertiseState.ACTIVATING;
        return true;
    }

    /**
     * Stops only from ACTIVATED; while a start is pending (ACTIVATING) it returns false and leaves
     * that request running.
     */
    public boolean stopAdvertise() {
        if (mBluetoothLeAdvertiser == null) {
            return false;
        }

        if (mState != State.ACTIVATED || mAdvertiseState != AdvertiseState.ACTIVATED) {
            return false;
        }

        mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);

        mAdvertiseState = AdvertiseState.INACTIVATED;
        return true;
    }

    public AdvertiseState getAdvertiseState() {
        return mAdvertiseState;
    }

    public enum State {
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    public enum AdvertiseState {
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    /**
     * Holder for the identifiers and UUID strings the constructor needs; each UUID string must
     * parse with UUID.fromString. Attributes are optional and go into the advertisement header.
     */
    public static class Config {
        private String mServiceId;
        private String mId;
        private Map mAttribute;
        private String mServiceUuid;
        private String mPeripheralAdvertisementUuid;
        private String mCentralAdvertisementUuid;
        private String mUplinkUuid;
        private String mDownlinkUuid;

        public void setServiceId(final String serviceId) {
            mServiceId = serviceId;
        }

        public String getServiceId() {
            return mServiceId;
        }

        public void setId(final String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * The map is created on first use, so getAttribute returns null until an attribute has
         * been set; a repeated key overwrites its value.
         */
        public void setAttribute(final String key, final String value) {
            if (mAttribute == null) {
                mAttribute = new HashMap<String, String>();
            }

            mAttribute.put(key, value);
        }

        public Map<String, String> getAttribute() {
            return mAttribute;
        }

        public void setServiceUuid(final String uuid) {
            mServiceUuid = uuid;
        }

        public String getServiceUuid() {
            return mServiceUuid;
        }

        public void setPeripheralAdvertisementUuid(final String uuid) {
            mPeripheralAdvertisementUuid = uuid;
        }

        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }

        public void setCentralAdvertisementUuid(final String uuid) {
            mCentralAdvertisementUuid = uuid;
        }

        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }

        public void setUplinkUuid(final String uuid) {
            mUplinkUuid = uuid;
        }

        public String getUplinkUuid() {
            return mUplinkUuid;
        }

        public void setDownlinkUuid(final String uuid) {
            mDownlinkUuid = uuid;
        }

        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }

        /**
         * Checks only that the seven strings are non-null and non-empty, not that the UUID strings
         * parse; attributes are not checked.
         */
        private boolean isValid() {
            if (mServiceId == null || mServiceId.isEmpty()) {
                return false;
            }

            if (mId == null || mId.isEmpty()) {
                return false;
            }

            if (mServiceUuid == null || mServiceUuid.isEmpty()) {
                return false;
            }

            if (mPeripheralAdvertisementUuid == null || mPeripheralAdvertisementUuid.isEmpty()) {
                return false;
            }

            if (mCentralAdvertisementUuid == null || mCentralAdvertisementUuid.isEmpty()) {
                return false;
            }

            if (mUplinkUuid == null || mUplinkUuid.isEmpty()) {
                return false;
            }

            if (mDownlinkUuid == null || mDownlinkUuid.isEmpty()) {
                return false;
            }

            return true;
        }
    }

    /**
     * Serializes downlink notifications across all sockets. Messages queue here, and at most one
     * notifyCharacteristicChanged is outstanding; the next starts only when onNotificationSent
     * reports the previous one.
     */
    private class Sender {
        private BluetoothGattCharacteristic mDownlinkCharacteristic;
        /**
         * Bounded by MAX_SEND_QUEUE_SIZE for all devices together, not per device.
         */
        private Queue<SendData> mSendQueue = new ConcurrentLinkedQueue<SendData>();
        /**
         * True from a successful notify until its onNotificationSent; this is what keeps one
         * notification in flight.
         */
        private AtomicBoolean mSendingDownlink = new AtomicBoolean(false);

        private static final int MAX_SEND_QUEUE_SIZE = 500;
        private class SendData {
            private BluetoothDevice mBluetoothDevice;
            private byte[] mData;

            public SendData(BluetoothDevice bluetoothDevice, byte[] data) {
                mBluetoothDevice = bluetoothDevice;
                mData = data;
            }

            public BluetoothDevice getBluetoothDevice() {
                return mBluetoothDevice;
            }

            public byte[] getData() {
                return mData;
            }
        }

        public Sender(BluetoothGattCharacteristic downlinkCharacteristic) {
            mDownlinkCharacteristic = downlinkCharacteristic;
        }

        /**
         * Rejects null or empty input and refuses once 500 items are queued. The size check and
         * offer share the queue lock, so two pushes at 499 cannot both succeed.
         */
        public boolean push(BluetoothDevice bluetoothDevice, byte[] data) {
            if (bluetoothDevice == null || data == null || data.length == 0) {
                return false;
            }

            synchronized (mSendQueue) {
                if (mSendQueue.size() >= MAX_SEND_QUEUE_SIZE) {
                    return false;
                }
                return mSendQueue.offer(new SendData(bluetoothDevice, data));
            }
        }

        /**
         * Sends at most one queued item per call. After a successful notify the flag stays set,
         * and onNotificationSent clears it and calls back here, so the queue drains one item per
         * completion. Every failure path, an empty queue included, throws into the catch, which
         * only clears the flag so a later push can restart sending. A failed item's device is
         * aborted and the item is not retried.
         */
        public void requestSend() {
            if (mBluetoothGattServer == null || mDownlinkCharacteristic == null) {
                return;
            }

            synchronized (mSendQueue) {
                if (!mSendingDownlink.compareAndSet(false, true)) {
                    return;
                }

                try {
                    SendData sendData = mSendQueue.poll();
                    if (sendData == null) {
                        throw new Exception();
                    }

                    BluetoothDevice bluetoothDevice = sendData.getBluetoothDevice();
                    if (bluetoothDevice == null) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }

                    byte[] data = sendData.getData();
                    if (data == null) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }

                    // setValue writes the shared characteristic; while the flag is held, no other
                    // requestSend call can overwrite it before this notify is issued.
                    if (!mDownlinkCharacteristic.setValue(data)) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }

                    // False asks for a notification rather than an indication, so no confirmation
                    // from the central is awaited; completion is still reported through
                    // onNotificationSent.
                    if (!mBluetoothGattServer.notifyCharacteristicChanged(bluetoothDevice,
                                                                          mDownlinkCharacteristic,
                                                                          false)) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }
                } catch (Throwable e) {
                    mSendingDownlink.set(false);
                }
            }
        }

        /**
         * A failed send aborts only that device; the flag is cleared and the next queued item is
         * tried regardless.
         */
        private void onNotificationSent(BluetoothDevice bluetoothDevice, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                abort(bluetoothDevice);
            }

            mSendingDownlink.set(false);

            requestSend();
        }
    }

    /**
     * Per-device connection state driven by the server callbacks: OPEN after connect, CONNECTING
     * once the central writes a header whose service id matches, ESTABLISHED after the application
     * calls accept, CLOSING or CLOSED on close or abort. A request the protocol does not expect in
     * the current state ends in abort.
     */
    private class Socket extends BluetoothLowEnergySocket {
        private BluetoothDevice mBluetoothDevice;
        private PeerInfo mPeerInfo;
        /**
         * Reassembles the central's header when it arrives as prepared writes; used only while
         * OPEN.
         */
        private PreparedWriteBuffer mCentralAdvertisementPreparedWriteBuffer
                = new PreparedWriteBuffer();
        private PreparedWriteBuffer mUplinkPreparedWriteBuffer = new PreparedWriteBuffer();
        /**
         * Filled by uplink writes up to MAX_RECV_QUEUE_SIZE and drained by recv only after accept.
         */
        private Queue<byte[]> mRecvQueue = new ConcurrentLinkedQueue<byte[]>();
        /**
         * 20 bytes is the default ATT MTU of 23 less the 3-byte notification header. onMtuChanged
         * replaces it with the reported MTU less the same header.
         */
        private int mMtu = 20;
        private State mState = State.OPEN;

        private static final int MAX_RECV_QUEUE_SIZE = 1000;

        private Socket(BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice == null) {
                mState = State.CLOSED;
            }

            mBluetoothDevice = bluetoothDevice;
            mState = State.OPEN;
        }

        @Override
        public void destruct() {
            abort();
        }

        @Override
        public PeerInfo getPeerInfo() {
            return mPeerInfo;
        }

        /**
         * Succeeds only from CONNECTING, after the central's header was taken;
         * getConnectionRequestedSocketList returns exactly the sockets in that state.
         */
        @Override
        public boolean accept() {
            if (mState != State.CONNECTING) {
                return false;
            }

            mState = State.ESTABLISHED;
            return true;
        }

        /**
         * Does nothing once CLOSING or CLOSED. Without a server or device it falls back to abort,
         * which marks CLOSED at once.
         */
        @Override
        public void close() {
            if (mState == State.CLOSING || mState == State.CLOSED) {
                return;
            }

            if (mBluetoothGattServer == null || mBluetoothDevice == null) {
                abort();
                return;
            }

            // CLOSING comes first: the disconnect callback may destruct the socket to CLOSED
            // before cancelConnection returns.
            mState = State.CLOSING;
            mBluetoothGattServer.cancelConnection(mBluetoothDevice);
        }

        /**
         * Takes a non-null payload of 1 to mMtu bytes, and only while ESTABLISHED; with the
         * default of 20, a 21-byte array is refused. True means the data was queued, not
         * delivered.
         */
        @Override
        public boolean send(byte[] data) {
            if (mState != State.ESTABLISHED) {
                return false;
            }

            if (data.length == 0 || data.length > mMtu) {
                return false;
            }

            if (mSender == null) {
                return false;
            }

            if (!mSender.push(mBluetoothDevice, data)) {
                return false;
            }

            // Starts the Sender if nothing is in flight; if a notify is outstanding the call
            // returns at once and the item waits for onNotificationSent.
            mSender.requestSend();

            return true;
        }

        /**
         * Returns null both when not ESTABLISHED and when the queue is empty; each array is one
         * write or one committed prepared write, not part of a byte stream.
         */
        @Override
        public byte[] recv() {
            if (mState != State.ESTABLISHED) {
                return null;
            }

            return mRecvQueue.poll();
        }

        @Override
        public State getState() {
            return mState;
        }

        /**
         * Does not touch mSocketMap; the entry is removed by unregisterSocket or by
         * Peripheral.abort.
         */
        @Override
        protected void abort() {
            if (mBluetoothGattServer != null && mBluetoothDevice != null) {
                mBluetoothGattServer.cancelConnection(mBluetoothDevice);
            }

            mState = State.CLOSED;
        }

        private void onCharacteristicReadRequest(BluetoothDevice bluetoothDevice,
                                                 int requestId,
                                                 int offset,
                                                 BluetoothGattCharacteristic
                                                         characteristic) {
            // Every handler first checks that the request's device matches this socket; a mismatch
            // aborts it.
            if (!bluetoothDevice.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }

            // Reads are served only while OPEN, before the central's header has been taken.
            if (mState != State.OPEN) {
                if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                       BluetoothGatt.GATT_FAILURE,
                                                       offset, null)) {
                    Logger.e(TAG, "Unknown error.");
                }

                abort();
                return;
            }

            // Only reads of the peripheral-advertisement characteristic are answered. Its value is
            // the header serialized in the constructor; a read at an offset gets the value from
            // that offset on.
            if (characteristic.getUuid()
                    .equals(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()))) {
                // Example: a 40-byte value read at offset 22 returns bytes 22 to 39, 18 in all, so
                // a central can fetch a long value in pieces. A read of any other characteristic
                // gets no response.
                byte[] value = characteristic.getValue();
                if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                       BluetoothGatt.GATT_SUCCESS, offset,
                                                       Arrays.copyOfRange(value, offset,
                                                                          value.length))) {
                    Logger.e(TAG, "Unknown error.");

                    abort();
                    return;
                }
            }
        }

        /**
         * While OPEN only the central-advertisement characteristic is writable; once CONNECTING or
         * ESTABLISHED only the uplink is. Anything else falls through to the failure response at
         * the end and aborts.
         */
        private void onCharacteristicWriteRequest(BluetoothDevice bluetoothDevice,
                                                  int requestId,
                                                  BluetoothGattCharacteristic characteristic,
                                                  boolean preparedWrite,
                                                  boolean responseNeeded, int offset, byte[] value) {
            if (!bluetoothDevice.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }

            if (mState == State.OPEN) {
                if (characteristic.getUuid()
                        .equals(UUID.fromString(mConfig.getCentralAdvertisementUuid()))) {
                    // The response goes out before the value is processed, so a header that later
                    // fails validation has already been acknowledged.
                    if (responseNeeded) {
                        if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                               BluetoothGatt.GATT_SUCCESS,
                                                               offset, null)) {
                            Logger.e(TAG, "Unknown error.");

                            abort();
                            return;
                        }
                    }

                    // Prepared chunks only accumulate here; the header is parsed in onExecuteWrite
                    // when the central commits.
                    if (preparedWrite) {
                        if (!mCentralAdvertisementPreparedWriteBuffer.add(requestId, offset,
                                                                          value)) {
                            Logger.e(TAG, "Unknown error.");

                            abort();
                        }

                        return;
                    }

                    try {
                        // The AdvertisementHeader constructor signals unparsable bytes with
                        // IllegalArgumentException. A header with a different service id also
                        // aborts, so only peers of the same service reach CONNECTING.
                        AdvertisementHeader header = new AdvertisementHeader(value);
                        if (!header.getServiceId().equals(mConfig.getServiceId())) {
                            abort();
                            return;
                        }

                        mPeerInfo = new PeerInfo(header.getUuid(), header.getId(),
                                                 header.getAttribute());
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG,
                                 "Failed to deserialize advertisement header.");
                        e.printStackTrace();

                        abort();
                        return;
                    }

                    // CONNECTING lists this socket in getConnectionRequestedSocketList and allows
                    // uplink writes even before accept.
                    mState = State.CONNECTING;
                    return;
                }
            } else if (mState == State.CONNECTING || mState == State.ESTABLISHED) {
                if (characteristic.getUuid()
                        .equals(UUID.fromString(mConfig.getUplinkUuid()))) {
                    if (responseNeeded) {
                        if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                               BluetoothGatt.GATT_SUCCESS,
                                                               offset, null)) {
                            Logger.e(TAG, "Unknown error.");

                            abort();
                            return;
                        }
                    }

                    if (preparedWrite) {
                        if (!mUplinkPreparedWriteBuffer.add(requestId, offset, value)) {
                            Logger.e(TAG, "Unknown error.");

                            abort();
                        }

                        return;
                    }

                    // A full queue aborts the link instead of dropping data, so with 1000 unread
                    // messages the next write closes it. The lock makes the size check and offer
                    // one step among concurrent writes.
                    synchronized (mRecvQueue) {
                        if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                            Logger.e(TAG, "Recv queue is full.");

                            abort();
                            return;
                        }

                        if (!mRecvQueue.offer(value)) {
                            Logger.e(TAG, "Failed to offer recv queue.");

                            abort();
                            return;
                        }
                    }

                    return;
                }
            }

            // Reached for a write while CLOSING or CLOSED, or for a characteristic not allowed in
            // the current state.
            if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                   BluetoothGatt.GATT_FAILURE,
                                                   offset, null)) {
                Logger.e(TAG, "Unknown error.");
            }

            abort();
        }

        /**
         * Every descriptor read, whatever its descriptor, aborts the connection without a
         * response.
         */
        private void onDescriptorReadRequest(BluetoothDevice bluetoothDevice,
                                             int requestId,
                                             int offset, BluetoothGattDescriptor descriptor) {
            abort();
        }

        private void onDescriptorWriteRequest(BluetoothDevice bluetoothDevice,
                                              int requestId,
                                              BluetoothGattDescriptor descriptor,
                                              boolean preparedWrite, boolean responseNeeded,
                                              int offset, byte[] value) {
            if (!bluetoothDevice.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }

            // Notifications can be enabled only while OPEN, so a central must subscribe to the
            // downlink before writing its header; a descriptor write afterwards aborts.
            if (mState != State.OPEN) {
                abort();
                return;
            }

            if (!descriptor.getUuid().equals(UUID.fromString(CONFIG_UUID))) {
                abort();
                return;
            }

            // The written value is neither inspected nor stored; only the response is sent.
            if (!responseNeeded) {
                return;
            }

            if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                   BluetoothGatt.GATT_SUCCESS,
                                                   offset, null)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }
        }

        private void onExecuteWrite(BluetoothDevice bluetoothDevice, int requestId,
                                    boolean execute) {
            if (!bluetoothDevice.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }

            // The execute request, commit or cancel, is answered like the writes before it.
            if (!mBluetoothGattServer.sendResponse(bluetoothDevice, requestId,
                                                   BluetoothGatt.GATT_SUCCESS, 0, null)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }

            // In OPEN the committed data is the central's header, and execute false just discards
            // the chunks. The buffer is cleared after either outcome so the next prepared sequence
            // starts empty, but a return through abort skips the clear.
            if (mState == State.OPEN) {
                if (execute) {
                    // get returns null when nothing was prepared or when this request id differs
                    // from the one recorded by the first chunk.
                    byte[] value = mCentralAdvertisementPreparedWriteBuffer.get(requestId);
                    if (value == null) {
                        abort();
                        return;
                    }

                    try {
                        AdvertisementHeader header = new AdvertisementHeader(value);
                        if (!header.getServiceId().equals(mConfig.getServiceId())) {
                            abort();
                            return;
                        }

                        mPeerInfo = new PeerInfo(header.getUuid(), header.getId(),
                                                 header.getAttribute());
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG,
                                 "Failed to deserialize advertisement header.");
                        e.printStackTrace();

                        abort();
                        return;
                    }

                    mState = State.CONNECTING;
                }

                mCentralAdvertisementPreparedWriteBuffer.clear();
            } else if (mState == State.CONNECTING || mState == State.ESTABLISHED) {
                // In CONNECTING or ESTABLISHED the committed data becomes one received message,
                // under the same 1000-item limit as plain uplink writes.
                if (execute) {
                    byte[] value = mUplinkPreparedWriteBuffer.get(requestId);
                    if (value == null) {
                        abort();
                        return;
                    }

                    synchronized (mRecvQueue) {
                        if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                            Logger.e(TAG, "Recv queue is full.");

                            abort();
                            return;
                        }

                        if (!mRecvQueue.offer(value)) {
                            Logger.e(TAG, "Failed to offer recv queue.");

                            abort();
                            return;
                        }
                    }
                }

                mUplinkPreparedWriteBuffer.clear();
            }
        }

        private void onMtuChanged(BluetoothDevice bluetoothDevice, int mtu) {
            if (!bluetoothDevice.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");

                abort();
                return;
            }

            // Logged before the assignment so it shows the old payload limit next to the new MTU.
            // Example: a reported MTU of 185 gives 182, so send then accepts up to 182 bytes.
            Logger.d(TAG, new StringBuilder().append("onMtuChanged: ")
                    .append(mMtu)
                    .append(" -> ")
                    .append(mtu)
                    .toString());

            // Taken as reported, in any socket state; a notification's payload is the MTU less its
            // 3-byte header.
            mMtu = mtu - 3;
        }

        /**
         * Fixed 512-byte area that rebuilds one prepared-write sequence from offset and byte
         * chunks; chunks may arrive in any order or overlap, and later bytes overwrite earlier
         * ones.
         */
        private class PreparedWriteBuffer {
            private int mRequestId = 0;
            private byte[] mBuffer = new byte[MAX_CHARACTERISTIC_VALUE_LENGTH];
            private int mDataLength = 0;

            private PreparedWriteBuffer() {
            }

            private void clear() {
                mRequestId = 0;
                // Zeroed so equals and hashCode, which cover the whole array, see no bytes from
                // the previous sequence.
                Arrays.fill(mBuffer, (byte) 0);
                mDataLength = 0;
            }

            private boolean add(int requestId, int offset, byte[] data) {
                // Example: offset 500 with 20 bytes reaches 520, past 512, so the chunk is refused
                // and the caller aborts.
                if (offset + data.length > mBuffer.length) {
                    return false;
                }

                // The first chunk fixes the request id, and a chunk with another id is refused
                // until clear runs. A zero-length chunk at offset 0 leaves mDataLength at 0, so
                // the next chunk sets the id again.
                if (mDataLength == 0) {
                    mRequestId = requestId;
                } else {
                    if (mRequestId != requestId) {
                        return false;
                    }
                }

                System.arraycopy(data, 0, mBuffer, offset, data.length);
                // The length is the furthest end reached, not a sum: chunks of 18 bytes at offsets
                // 0 and 18 give 36, and sending the first chunk again keeps 36.
                mDataLength = Math.max(mDataLength, offset + data.length);

                return true;
            }

            private byte[] get(int requestId) {
                if (mDataLength == 0 || mRequestId != requestId) {
                    return null;
                }

                // Returns a copy of the assembled prefix, so a later clear does not change it.
                return Arrays.copyOfRange(mBuffer, 0, mDataLength);
            }

            /**
             * Compares the request id, the full 512-byte array and the length, matching hashCode.
             */
            @Override
            public boolean equals(Object o) {
                if (o == null) {
                    return false;
                }

                if (!(o instanceof PreparedWriteBuffer)) {
                    return super.equals(o);
                }

                PreparedWriteBuffer buffer = (PreparedWriteBuffer) o;
                if (mRequestId != buffer.mRequestId) {
                    return false;
                }

                if (!Arrays.equals(mBuffer, buffer.mBuffer)) {
                    return false;
                }

                if (mDataLength != buffer.mDataLength) {
                    return false;
                }

                return true;
            }

            /**
             * Sums the same three fields equals compares, so equal buffers hash equally.
             */
            @Override
            public int hashCode() {
                return mRequestId
                        + Arrays.hashCode(mBuffer)
                        + mDataLength;
            }
        }

        /**
         * Compares the device, peer info, both write buffers, the receive queue, the MTU and the
         * state; hashCode sums the same fields.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (!(o instanceof Socket)) {
                return super.equals(o);
            }

            Socket socket = (Socket) o;
            if (mBluetoothDevice == null) {
                if (socket.mBluetoothDevice != null) {
                    return false;
                }
            } else {
                if (!mBluetoothDevice.equals(socket.mBluetoothDevice)) {
                    return false;
                }
            }

            if (mPeerInfo == null) {
                if (socket.mPeerInfo != null) {
                    return false;
                }
            } else {
                if (!mPeerInfo.equals(socket.mPeerInfo)) {
                    return false;
                }
            }

            if (mCentralAdvertisementPreparedWriteBuffer == null) {
                if (socket.mCentralAdvertisementPreparedWriteBuffer != null) {
                    return false;
                }
            } else {
                if (!mCentralAdvertisementPreparedWriteBuffer
                        .equals(socket.mCentralAdvertisementPreparedWriteBuffer)) {
                    return false;
                }
            }

            if (mUplinkPreparedWriteBuffer == null) {
                if (socket.mUplinkPreparedWriteBuffer != null) {
                    return false;
                }
            } else {
                if (!mUplinkPreparedWriteBuffer.equals(socket.mUplinkPreparedWriteBuffer)) {
                    return false;
                }
            }

            if (mRecvQueue == null) {
                if (socket.mRecvQueue != null) {
                    return false;
                }
            } else {
                if (!mRecvQueue.equals(socket.mRecvQueue)) {
                    return false;
                }
            }

            if (mMtu != socket.mMtu) {
                return false;
            }

            if (mState == null) {
                if (socket.mState != null) {
                    return false;
                }
            } else {
                if (!mState.equals(socket.mState)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            return ((mBluetoothDevice == null) ? 0 : mBluetoothDevice.hashCode())
                    + ((mPeerInfo == null) ? 0 : mPeerInfo.hashCode())
                    + ((mCentralAdvertisementPreparedWriteBuffer == null) ? 0
                    : mCentralAdvertisementPreparedWriteBuffer.hashCode())
                    + ((mUplinkPreparedWriteBuffer == null) ? 0 : mUplinkPreparedWriteBuffer
                    .hashCode())
                    + (mRecvQueue ==
                    null ? 0 : mRecvQueue
                    .hashCode())
                    + mMtu
                    + (mState == null ? 0 : mState.hashCode());
        }
    }

    /**
     * Requires API 21 or later, an advertiser object, and adapter support for multiple
     * advertisement, offloaded filtering and offloaded scan batching; a false result makes the
     * constructor report UNSUPPORTED.
     */
    private static boolean isCapableToAdvertise(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (bluetoothAdapter.getBluetoothLeAdvertiser() == null) {
            return false;
        }

        if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
            return false;
        }

        if (!bluetoothAdapter.isOffloadedFilteringSupported()) {
            return false;
        }

        if (!bluetoothAdapter.isOffloadedScanBatchingSupported()) {
            return false;
        }

        return true;
    }

    /**
     * Returns sockets whose central header was taken but which the application has not accepted
     * yet (CONNECTING). Returns null, not an empty list, when none exist. The list is a snapshot,
     * and sockets may change state after it is built.
     */
    public List<BluetoothLowEnergySocket> getConnectionRequestedSocketList() {
        if (mSocketMap.isEmpty()) {
            return null;
        }

        List<BluetoothLowEnergySocket> list = new ArrayList<BluetoothLowEnergySocket>();
        Iterator<Entry<BluetoothDevice, Socket>> it = mSocketMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<BluetoothDevice, Socket> entry = it.next();
            if (entry == null) {
                continue;
            }

            Socket socket = entry.getValue();
            if (socket == null) {
                continue;
            }

            if (socket.getState() != BluetoothLowEnergySocket.State.CONNECTING) {
                continue;
            }

            list.add(socket);
        }

        if (list.isEmpty()) {
            return null;
        }

        return list;
    }

    /**
     * Cancels the link and forgets the device without calling destruct on its socket; a null
     * device is ignored.
     */
    private void abort(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }

        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.cancelConnection(bluetoothDevice);
        }

        mSocketMap.remove(bluetoothDevice);
    }

    /**
     * False, after which the caller aborts, when the device already has a socket. The lock keeps
     * the containsKey check and put together against a concurrent registration.
     */
    private boolean registerSocket(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return false;
        }

        synchronized (mSocketMap) {
            if (mSocketMap.containsKey(bluetoothDevice)) {
                return false;
            }

            Socket socket = new Socket(bluetoothDevice);
            if (socket.getState() == BluetoothLowEnergySocket.State.CLOSED) {
                return false;
            }

            mSocketMap.put(bluetoothDevice, socket);
        }

        return true;
    }

    /**
     * destruct runs outside the lock after the entry is gone, so callbacks arriving meanwhile miss
     * the map and abort instead.
     */
    private boolean unregisterSocket(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return false;
        }

        Socket socket;
        synchronized (mSocketMap) {
            if (!mSocketMap.containsKey(bluetoothDevice)) {
                return false;
            }

            socket = mSocketMap.remove(bluetoothDevice);
        }

        if (socket != null) {
            socket.destruct();
        }

        return true;
    }
}
