/*
 * Finds nearby peers over Bluetooth Classic RFCOMM and runs one framed byte-message session with a
 * chosen peer on Android. The constructor checks the Config, registers a BroadcastReceiver and, if
 * Bluetooth is off, launches BluetoothSwitch to turn it on. Discoverable mode starts two server
 * threads. One, on the control UUID, sends each client an advertise record made of an id and JSON
 * attributes. The other, on the data UUID, queues an incoming session socket for accept().
 * Discovery feeds devices to a ScanThread that reads each matching peer's advertise into
 * mFoundNodes; connect()/accept() then start a ConnectionThreadController whose send and receive
 * queues back send() and recv().
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BluetoothClassic implementation.
 */
public class BluetoothClassic
{
    /** Class name for log. */
    private static final String CLASS_NAME = "BluetoothClassic";

    /** Action of Bluetooth device enabled. */
    static final String BLUETOOTH_DEVICE_ENABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_ENABLED";

    /** Action of Bluetooth device disabled. */
    static final String BLUETOOTH_DEVICE_DISABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_DISABLED";

    /** Action of Bluetooth discoverable mode enabled. */
    static final String BLUETOOTH_DISCOVERABLE_MODE_ENABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_ENABLED";

    /** Action of Bluetooth discoverable mode disabled. */
    static final String BLUETOOTH_DISCOVERABLE_MODE_DISABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_DISABLED";

    /** Maximum length of queue. */
    private static final int MAX_QUEUE_SIZE = 100;

    /** Maximum length of advertise data. */
    private static final int MAX_ADVERTISE_DATA_LENGTH = 1500;

    /** Maximum length of data. */
    private static final int MAX_DATA_LENGTH = 1500;

    /** Bluetooth socket buffer length. */
    private static final int BUFFER_LENGTH = 2048;

    /** Connection timeout. */
    private static final int CONNECTION_TIMEOUT_MS = 3000;

    /** Bluetooth interface. */
    private BluetoothAdapter mBluetoothAdapter;

    /** Config. */
    private Config mConfig;

    /** Activity. */
    private Activity mActivity;

    /** Broadcaster receiver. */
    private Receiver mReceiver;

    /** Bluetooth specified state. */
    private DeviceState mDeviceState;

    /** Bluetooth specified state. */
    private DiscoveryState mDiscoveryState;

    /** Bluetooth specified state. */
    private DiscoverableState mDiscoverableState;

    /** Scanned devices. */
    private final Set<DeviceInfo> mFoundNodes = new HashSet<DeviceInfo>();

    /** Advertise thread. */
    private AdvertiseThread mAdvertiseThread;

    /** Listen thread. */
    private ListenThread mListenThread;

    /** Scan thread. */
    private ScanThread mScanThread;

    /** Connecting thread. */
    private ConnectThread mConnectThread;

    /** Connection controller. */
    private ConnectionThreadController mConnectionThreadController;

    /**
     *  Constructor.
     * @param config
     * @param activity
     */
    public BluetoothClassic(Config config, Activity activity) throws IllegalArgumentException
    {
        // getDefaultAdapter() returns null on hardware without Bluetooth. The three states are set
        // before validation, so a failed check below leaves no half-set fields. A null config
        // fails at isValid() with NullPointerException rather than the IllegalArgumentException
        // thrown here.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDeviceState = DeviceState.UNSUPPORTED;
        mDiscoveryState = DiscoveryState.INACTIVATED;
        mDiscoverableState = DiscoverableState.INACTIVATED;
        mConfig = config;
        mActivity = activity;
        if (!mConfig.isValid() || mActivity == null) {
            Logger.d(CLASS_NAME, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }
        // With no adapter, no receiver is registered and the state stays UNSUPPORTED. Every public
        // start, connect or accept path then returns false or null, because each one checks the
        // adapter, the device state or a thread field.
        if (mBluetoothAdapter == null) {
            mDeviceState = DeviceState.UNSUPPORTED;
            return;
        }
        // The receiver is registered before enableBluetooth(). Any BLUETOOTH_DEVICE_ENABLED
        // broadcast that follows the switch activity therefore reaches onReceive, the only place
        // after construction that moves the device state to ACTIVATED.
        mReceiver = new Receiver();
        // When the adapter is off, the state goes INACTIVATED and then ACTIVATING inside
        // enableBluetooth(). startDiscovery() and startDiscoverableMode() refuse until the
        // receiver reports the device enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            mDeviceState = DeviceState.INACTIVATED;
            enableBluetooth();
        } else {
            mDeviceState = DeviceState.ACTIVATED;
        }
    }

    /**
     * Destructor.
     */
    public void destruct()
    {
        // The receiver is unregistered first, so no broadcast can start a scan thread or change
        // state while the workers below are torn down.
        if (mReceiver != null) {
            mReceiver.destruct();
            mReceiver = null;
        }
        // stopDiscoverableMode() returns false when the state is already INACTIVATED or when it
        // finds no threads. In that case any threads still referenced are cancelled directly, so
        // none outlives this object.
        if (!stopDiscoverableMode()) {
            if (mAdvertiseThread != null) {
                mAdvertiseThread.cancel();
                mAdvertiseThread = null;
            }
            if (mListenThread != null) {
                mListenThread.cancel();
                mListenThread = null;
            }
        }
        // stopDiscovery() reports false when discovery was never started or cancelDiscovery()
        // failed. The scan thread is then cancelled here, which joins it.
        if (!stopDiscovery()) {
            if (mScanThread != null) {
                mScanThread.cancel();
                mScanThread = null;
            }
        }
        // Closing the pending socket makes a blocked connect() throw, so the join inside cancel()
        // returns.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectionThreadController != null) {
            mConnectionThreadController.cancel();
            mConnectionThreadController = null;
        }
        // The adapter reference is dropped after cancelling discovery, so later calls to the
        // public methods see a null adapter and refuse.
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothAdapter = null;
        }
        synchronized (mFoundNodes) {
            mFoundNodes.clear();
        }
        // Resetting to UNSUPPORTED makes the object unusable after destruct(). There is no path
        // back to ACTIVATED because the receiver is gone.
        mDeviceState = DeviceState.UNSUPPORTED;
        mDiscoveryState = DiscoveryState.INACTIVATED;
        mDiscoverableState = DiscoverableState.INACTIVATED;
    }

    /**
     *  Get device state.
     * @return Device state.
     */
    public DeviceState getDeviceState()
    {
        // Returns the cached value written by the constructor, enableBluetooth() or the receiver.
        // The adapter is not queried again.
        return mDeviceState;
    }

    /**
     *  Start discovery.
     * @return True/False
     */
    public boolean startDiscovery()
    {
        // check state.
        if (mDiscoveryState != DiscoveryState.INACTIVATED) {
            // Discovery can only start from INACTIVATED. A pending start (ACTIVATING), a running
            // scan (ACTIVATED) or a stop that did not finish (INACTIVATING) all refuse.
            return false;
        }
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (mDeviceState != DeviceState.ACTIVATED) {
            return false;
        }
        // start discovery.
        stopDiscovery();
        // A discovery already running on the adapter is cancelled first, so the DISCOVERY_STARTED
        // broadcast that follows belongs to this request.
        if (mBluetoothAdapter.isDiscovering()) {
            if (!mBluetoothAdapter.cancelDiscovery()) {
                return false;
            }
        }
        // Adapter discovery is asynchronous. True here only means the request was accepted, and
        // the state moves on when the receiver sees ACTION_DISCOVERY_STARTED.
        if (!mBluetoothAdapter.startDiscovery()) {
            return false;
        }
        // clear results.
        synchronized (mFoundNodes) {
            // Results are cleared only after the start was accepted, so a refused start keeps the
            // previous list.
            mFoundNodes.clear();
        }
        // ACTIVATING is the exact state the receiver needs before it creates a ScanThread. Any
        // other state makes it log an error and ignore the broadcast.
        mDiscoveryState = DiscoveryState.ACTIVATING;
        return true;
    }

    /**
     *  Stop discovery.
     * @return True/False
     */
    public boolean stopDiscovery()
    {
        // check state.
        if (mDiscoveryState == DiscoveryState.INACTIVATED) {
            // Returns false with no effect when nothing is running. startDiscovery() and
            // destruct() both rely on that.
            return false;
        }
        // INACTIVATING is set before any check. A null adapter or a failed cancelDiscovery()
        // returns false with the state left at INACTIVATING, and startDiscovery() refuses from
        // that state.
        mDiscoveryState = DiscoveryState.INACTIVATING;
        if (mBluetoothAdapter == null) {
            return false;
        }
        // cancel scan thread.
        if (mScanThread != null) {
            // cancel() sets the exit flag, interrupts and joins, so this call blocks until the
            // scan thread has finished its current probe step.
            mScanThread.cancel();
            mScanThread = null;
        }
        // stop discovery.
        if (mBluetoothAdapter.isDiscovering()) {
            // Returns false when the adapter refuses to cancel; the found list is kept in that
            // case.
            if (!mBluetoothAdapter.cancelDiscovery()) {
                return false;
            }
        }
        // clear results.
        synchronized (mFoundNodes) {
            // After a completed stop, getDetectedDeviceInfoList() sees no results.
            mFoundNodes.clear();
        }
        // The scan thread also writes INACTIVATED when it ends on its own. This write covers the
        // case where it was cancelled or never created.
        mDiscoveryState = DiscoveryState.INACTIVATED;
        return true;
    }

    /**
     *  Get discovery state.
     * @return Discovery state.
     */
    public DiscoveryState getDiscoveryState()
    {
        return mDiscoveryState;
    }

    /**
     *  Discoverable mode.
     * @return True/False
     */
    public boolean startDiscoverableMode()
    {
        // check state.
        if (mDiscoverableState != DiscoverableState.INACTIVATED) {
            // Like discovery, discoverable mode starts only from INACTIVATED, with an adapter
            // present and Bluetooth on.
            return false;
        }
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (mDeviceState != DeviceState.ACTIVATED) {
            return false;
        }
        // start threads.
        if (!startDiscoverableThread()) {
            Logger.e(CLASS_NAME, "Failed to startDiscoverableThread()");
            return false;
        }
        // raise Bluetooth discoverable mode.
        if (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Logger.d(CLASS_NAME, "Bluetooth discoverable mode already enabled.");
            mDiscoverableState = DiscoverableState.ACTIVATED;
        } else {
            Intent intent = new Intent(mActivity, BluetoothSwitch.class);
            intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DISCOVERABLE_MODE_ON);
            mActivity.startActivity(intent);
            mDiscoverableState = DiscoverableState.ACTIVATING;
        }
        return true;
    }

    /**
     *  Stop discoverable mode.
     * @return True/False
     */
    public boolean stopDiscoverableMode()
    {
        // check state.
        if (mDiscoverableState == DiscoverableState.INACTIVATED) {
            // Nothing to stop from INACTIVATED. destruct() treats the false result as a cue to
            // cancel the threads itself.
            return false;
        }
        if (mBluetoothAdapter == null) {
            return false;
        }
        // stop listen thread.
        if (!stopDiscoverableThread()) {
            // When no server threads exist, the state is left as it was (for example ACTIVATING)
            // and false is returned.
            return false;
        }
        mDiscoverableState = DiscoverableState.INACTIVATED;
        return true;
    }

    /**
     *  Get discoverable state.
     * @return DiscoverableState [ACTIVATING, ACTIVATED, INACTIVATED]
     */
    public DiscoverableState getDiscoverableState()
    {
        return mDiscoverableState;
    }

    /**
     *  Get scanned nodes.
     * @return Peer information.
     */
    public List<DeviceInfo> getDetectedDeviceInfoList()
    {
        // The set is copied under its lock, so callers iterate an independent list while the scan
        // thread keeps adding entries.
        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
        synchronized (mFoundNodes) {
            // addAll() returns false when nothing was added. An empty result set therefore yields
            // null rather than an empty list, so callers must handle null.
            if (!deviceInfoList.addAll(mFoundNodes)) {
                return null;
            }
        }
        return deviceInfoList;
    }

    /** Device state. */
    public enum DeviceState {
        /**
         * Only ACTIVATED lets discovery or discoverable mode start. ACTIVATING covers the wait for
         * the switch activity, and UNSUPPORTED covers both a missing adapter and a destructed
         * object.
         */
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED
    }

    /** Discovery state. */
    public enum DiscoveryState {
        /**
         * ACTIVATING spans the wait between the start request and ACTION_DISCOVERY_STARTED.
         * ACTIVATED lasts through adapter discovery and the scan thread's probing, and the scan
         * thread resets it to INACTIVATED when it ends.
         */
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED
    }

    /** Discoverable state. */
    public enum DiscoverableState {
        /**
         * ACTIVATING spans the wait for the system scan mode to become connectable and
         * discoverable. A drop back to connectable or none from any other state returns it to
         * INACTIVATED.
         */
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED
    }

    /**
     *  Connection state.
     */
    public enum ConnectionState {
        /**
         * getConnectionState() derives these values in a fixed order: a live controller gives
         * ESTABLISHED, a live connect thread gives CONNECTING, a device in the found list gives
         * OPEN, and anything else gives CLOSED.
         */
        OPEN,
        CONNECTING,
        ESTABLISHED,
        CLOSED
    }

    /**
     *  Broadcast Receiver.
     */
    private class Receiver extends BroadcastReceiver
    {
        /**
         * Tracks registration so that unregisterReceiver() runs at most once; Android throws
         * IllegalArgumentException for a receiver that is not registered.
         */
        private boolean mRegistered;

        /**
         * Constructor.
         */
        public Receiver()
        {
            mRegistered = false;
            // Four application-defined actions carry results from the switch activity. The rest
            // are system adapter and device broadcasts that drive discovery and discoverable
            // state.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BLUETOOTH_DEVICE_ENABLED);
            filter.addAction(BLUETOOTH_DEVICE_DISABLED);
            filter.addAction(BLUETOOTH_DISCOVERABLE_MODE_ENABLED);
            filter.addAction(BLUETOOTH_DISCOVERABLE_MODE_DISABLED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            // Registered on the activity, so destruct() must be called to unregister it before the
            // activity is finished.
            mActivity.registerReceiver(this, filter);
            mRegistered = true;
        }

        /**
         * Destructor.
         */
        public void destruct()
        {
            // The flag is cleared before unregistering, so a later finalize() after destruct()
            // does nothing.
            if (mRegistered) {
                mRegistered = false;
                mActivity.unregisterReceiver(this);
            }
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            // Runs only when the garbage collector reclaims the receiver, so explicit destruct()
            // remains the reliable path.
            destruct();
        }

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A receiver registered without a Handler runs on the main thread, so the
            // stopDiscovery() and stopDiscoverableThread() calls below, which join worker threads,
            // block that thread until they finish.
            String action = intent.getAction();

            // The device state changes only on these two actions from the switch activity.
            // ACTION_STATE_CHANGED below is only logged.
            if (action.equals(BLUETOOTH_DEVICE_ENABLED)) {
                Logger.d(CLASS_NAME, "Bluetooth device enabled.");
                mDeviceState = DeviceState.ACTIVATED;
            } else if (action.equals(BLUETOOTH_DEVICE_DISABLED)) {
                Logger.d(CLASS_NAME, "Bluetooth device disabled.");
                mDeviceState = DeviceState.INACTIVATED;
            } else if (action.equals(BLUETOOTH_DISCOVERABLE_MODE_ENABLED)) {
                // Discoverable state is updated on ACTION_SCAN_MODE_CHANGED.
            } else if (action.equals(BLUETOOTH_DISCOVERABLE_MODE_DISABLED)) {
                // The request for discoverable mode was declined, so the server threads started by
                // startDiscoverableMode() are torn down and the state returns to INACTIVATED.
                Logger.d(CLASS_NAME, "Bluetooth discoverable mode refused.");
                stopDiscoverableThread();
                mDiscoverableState = DiscoverableState.INACTIVATED;
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Logger.d(CLASS_NAME, "Started discovery.");
                // A discovery that this object did not request (state not ACTIVATING) gets no scan
                // thread, and devices seen during it are ignored.
                if (mDiscoveryState != DiscoveryState.ACTIVATING) {
                    Logger.e(CLASS_NAME, "Unknown error. (state = " + mDiscoveryState + ")");
                    return;
                }
                // The scan thread is created here but only started when discovery finishes. Until
                // then it just collects devices through pushFoundDevice() and UUID results through
                // pushUuid().
                mScanThread = new ScanThread();
                mDiscoveryState = DiscoveryState.ACTIVATED;
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Logger.d(CLASS_NAME, "Finished discovery.");
                // A finished broadcast with no scan thread means discovery ended before
                // ACTIVATION; the state is forced back to INACTIVATED unless it already is.
                if (mScanThread == null) {
                    if (getDiscoveryState() != DiscoveryState.INACTIVATED) {
                        Logger.e(CLASS_NAME, "Unknown error.");
                        stopDiscovery();
                    }
                    return;
                }
                // scan() refuses while the adapter is discovering, so the probing thread is
                // started only on this broadcast. A second FINISHED for the same thread throws
                // IllegalThreadStateException, which is ignored.
                try {
                    mScanThread.start();
                } catch (IllegalThreadStateException e) {
                    // Avoid start more than once.
                } catch (Throwable e) {
                    Logger.e(CLASS_NAME, "Unknown error.");
                    stopDiscovery();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                // -1 is the default for a missing extra and makes the log line say the change was
                // not understood.
                int previousMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
                int currentMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                if (previousMode != -1 && currentMode != -1) {
                    Logger.d(CLASS_NAME, "Scan mode changed: " + previousMode + " -> " + currentMode);
                } else {
                    Logger.d(CLASS_NAME, "Scan mode changed: Unknown error. (" + previousMode + " -> " + currentMode + ")");
                }
                // Only the connectable and discoverable mode completes an ACTIVATING request. A
                // drop to connectable or none from any active state stops both server threads, for
                // example when the system's discoverable period ends.
                switch (currentMode) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                    if (mDiscoverableState == DiscoverableState.ACTIVATING) {
                        Logger.d(CLASS_NAME, "Bluetooth discoverable mode enabled.");
                        mDiscoverableState = DiscoverableState.ACTIVATED;
                    }
                    break;
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                case BluetoothAdapter.SCAN_MODE_NONE:
                    // INACTIVATED is written even when stopDiscoverableThread() finds nothing to
                    // stop; that case is only logged.
                    if (mDiscoverableState != DiscoverableState.INACTIVATED) {
                        Logger.d(CLASS_NAME, "Bluetooth discoverable mode disabled.");
                        if (!stopDiscoverableThread()) {
                            Logger.e(CLASS_NAME, "Unknown error.");
                        }
                        mDiscoverableState = DiscoverableState.INACTIVATED;
                    }
                    break;
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Adapter on/off transitions are only logged. mDeviceState changes only on the two
                // application actions above.
                int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (previousState != -1 && currentState != -1) {
                    Logger.d(CLASS_NAME, "State changed: " + previousState + " -> " + currentState);
                } else {
                    Logger.d(CLASS_NAME, "State changed: Unknown error. (" + previousState + " -> " + currentState + ")");
                }
            } else if (action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {
                String name = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                Logger.d(CLASS_NAME, "Change name: " + name);
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // ACTION_FOUND is only logged. A device becomes a scan candidate only through
                // ACTION_NAME_CHANGED below.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.d(CLASS_NAME, "Device found: " + device.toString());
            } else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
                // Devices reported while no scan thread exists (discovery not started here, or
                // already stopped) are dropped.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.d(CLASS_NAME, "Device name changed: " + device.toString());
                if (mScanThread == null) {
                    Logger.d(CLASS_NAME, "Ignore device: " + device.toString());
                    return;
                }
                // pushFoundDevice() accepts the device before the thread starts and while it waits
                // for an SDP reply. It refuses while the thread is RUNNABLE.
                mScanThread.pushFoundDevice(device);
            } else if (action.equals(BluetoothDevice.ACTION_UUID)) {
                // SDP results that arrive with no scan thread reset the discovery state the same
                // way a stray DISCOVERY_FINISHED does.
                if (mScanThread == null) {
                    if (getDiscoveryState() != DiscoveryState.INACTIVATED) {
                        Logger.e(CLASS_NAME, "Unknown error.");
                        stopDiscovery();
                    }
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] parcelUuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                // The extra is a Parcelable array of ParcelUuid, unwrapped into plain UUIDs. A
                // missing extra is passed on as null, which UuidInfo stores as null and isMatch()
                // rejects.
                UUID[] uuids = (parcelUuids == null ? null : new UUID[parcelUuids.length]);
                if (uuids != null) {
                    for (int i = 0; i < parcelUuids.length; ++i) {
                        uuids[i] = ((ParcelUuid)parcelUuids[i]).getUuid();
                    }
                }
                mScanThread.pushUuid(device, uuids);
            } else {
                // Do nothing.
            }
        }
    }

    /**
     *  Bluetooth未開の場合、Bluetoothをonに切り替える.
     */
    private void enableBluetooth()
    {
        // Only INACTIVATED launches the switch activity, so repeated calls while ACTIVATING do not
        // stack activities.
        if (mDeviceState != DeviceState.INACTIVATED) {
            return;
        }
        Intent intent = new Intent(mActivity, BluetoothSwitch.class);
        intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
        mActivity.startActivity(intent);
        mDeviceState = DeviceState.ACTIVATING;
    }

    /**
     *  Start discoverable threads.
     * @return True/False
     */
    private boolean startDiscoverableThread()
    {
        // The call refuses when both threads are alive or a server socket can't be made. Otherwise
        // new server sockets replace the fields.
        if (mAdvertiseThread != null && mAdvertiseThread.isAlive()
                && mListenThread != null && mListenThread.isAlive()) {
            // already started.
            return false;
        }
        // Locals hold the new threads so that the fields change only after both server sockets
        // were created. A failed second constructor leaves the old fields in place.
        AdvertiseThread advertiseThread = null;
        ListenThread listenThread = null;
        try {
            // Each constructor opens an RFCOMM server socket and throws IOException on failure.
            // The advertise thread is already started when the listen thread's constructor runs.
            advertiseThread = new AdvertiseThread();
            advertiseThread.start();
            listenThread = new ListenThread();
            listenThread.start();
        } catch (IOException e) {
            Logger.e(CLASS_NAME, "Unknown error.");
            // If the listen socket cannot be made, the started advertise thread is cancelled;
            // closing its server socket ends its accept() and the join returns.
            if (advertiseThread != null) {
                advertiseThread.cancel();
            }
            return false;
        }
        mAdvertiseThread = advertiseThread;
        mListenThread = listenThread;
        return true;
    }

    /**
     *  Stop listen threads.
     * @return True/False
     */
    private boolean stopDiscoverableThread()
    {
        // Returns false only when both fields are null. Each cancel() closes the server socket and
        // joins the thread, so this blocks until both have ended.
        if (mAdvertiseThread == null && mListenThread == null) {
            // already stopped.
            return false;
        }
        if (mAdvertiseThread != null) {
            mAdvertiseThread.cancel();
            mAdvertiseThread = null;
        }
        if (mListenThread != null) {
            mListenThread.cancel();
            mListenThread = null;
        }
        return true;
    }

    /**
     *  Send advertise data.
     * @param socket
     * @return True/False
     */
    private boolean sendAdvertise(DatagramBluetoothSocket socket)
    {
        // write data.
        try {
            // The buffer is fixed at 1500 bytes. An id and JSON that together exceed it make put()
            // throw BufferOverflowException, which the catch below turns into false.
            ByteBuffer buffer = ByteBuffer.allocate(MAX_ADVERTISE_DATA_LENGTH);
            // create rfc data.
            // data format: [id length(1 byte)][id][attribute(json)]
            byte[] id = mConfig.getId().getBytes();
            // getBytes() uses the platform default charset, which is UTF-8 on Android, and
            // recvAdvertise decodes with the same default. Example: id "ab" with attribute
            // {"k":"v"} becomes 02 61 62 followed by the bytes of {"k":"v"}.
            int idLength = id.length;
            // The length must fit the single prefix byte, so ids are limited to 255 bytes.
            if (idLength > 0xff) {
                Logger.e(CLASS_NAME, "Unknown error.");
                return false;
            }
            // The cast keeps the low 8 bits; the reader masks with 0xff, so a length of 200
            // (negative as a signed byte) comes back as 200.
            buffer.put((byte)idLength);
            buffer.put(id);
            // With no attributes nothing follows the id, and the reader then yields a DeviceInfo
            // with a null attribute map.
            Map<String, String> attribute = mConfig.getAttribute();
            if (attribute != null) {
                // JSONObject built from the map has no fixed key order, so the bytes can differ
                // between sends while the parsed map stays equal.
                JSONObject jsonAttribute = new JSONObject(attribute);
                buffer.put(jsonAttribute.toString().getBytes());
            }

            // set data.
            if (!buffer.hasArray()) {
                Logger.e(CLASS_NAME, "Unknown error.");
                return false;
            }
            if (buffer.position() > MAX_ADVERTISE_DATA_LENGTH) {
                Logger.e(CLASS_NAME, "Invalid advertise data.");
                return false;
            }
            // Only the written prefix is sent, and send() wraps it in a 2-byte length frame. The
            // record always has at least the length byte, so send() never sees an empty array
            // here.
            if (!socket.send(Arrays.copyOfRange(buffer.array(), 0, buffer.position()))) {
                Logger.e(CLASS_NAME, "Failed to send advertise.");
                return false;
            }
        } catch (NullPointerException | BufferOverflowException e) {
            // NullPointerException covers a null id in the config; BufferOverflowException covers
            // an oversized record.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     *  Receive advertise data.
     * @param socket
     * @return Device information.
     */
    private DeviceInfo recvAdvertise(DatagramBluetoothSocket socket)
    {
        try {
            // recv() never blocks and returns null until a whole frame has arrived, so the record
            // is awaited by polling against the config's advertise timeout.
            long start = System.currentTimeMillis();
            while (true) {
                // get data.
                byte[] data = socket.recv();
                // A closed socket with no complete buffered frame ends the wait at once instead of
                // running out the timeout.
                if (data == null || data.length == 0) {
                    if (!socket.isConnected()) {
                        return null;
                    }
                    // timeout.
                    if (System.currentTimeMillis() - start >= mConfig.getAdvertiseTimeoutMs()) {
                        Logger.e(CLASS_NAME, "Advertise timedout.");
                        return null;
                    }
                    // Sleeps min(timeout, 100) ms per poll. With the default 1000 ms the loop
                    // polls about ten times; with a 50 ms timeout it sleeps 50 ms once and then
                    // times out.
                    Thread.sleep(mConfig.getAdvertiseTimeoutMs() < 100 ? mConfig.getAdvertiseTimeoutMs() : 100);
                    continue;
                }

                try {
                    // parse data.
                    // data format: [ id length(1 byte) ][ id ][ attribute(json) ]
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    // Only the first complete frame is parsed; a malformed one ends the call with
                    // null rather than waiting for another.
                    String id;
                    Map<String, String> attribute;

                    // Masking turns the signed byte back into 0..255. The frame is known to be
                    // non-empty here, so this get() cannot underflow.
                    int idLength = (int)buffer.get() & 0xff;
                    // A declared id length longer than the bytes left rejects the record. Example:
                    // 05 61 62 declares 5 id bytes but carries 2.
                    if (idLength > buffer.remaining()) {
                        Logger.e(CLASS_NAME, "Invalid advertise data.");
                        return null;
                    }
                    byte[] bytes = new byte[idLength];
                    buffer.get(bytes);
                    id = new String(bytes);

                    if (!buffer.hasArray()) {
                        return null;
                    }
                    // parse attribute(json).
                    if (buffer.hasRemaining()) {
                        attribute = new HashMap<String, String>();
                        // Every byte after the id is parsed as one JSON object. Text that is not a
                        // JSON object throws JSONException and the record is rejected.
                        JSONObject jsonAttribute = new JSONObject(new String(buffer.array(), buffer.position(), buffer.limit() - buffer.position()));
                        Iterator<String> it = jsonAttribute.keys();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            attribute.put(key, jsonAttribute.getString(key));
                        }
                    } else {
                        attribute = null;
                    }

                    // getRemoteDevice() returns null once the socket is disconnected, so a
                    // DeviceInfo built from a closed socket carries a null device.
                    return new DeviceInfo(socket.getRemoteDevice(), id, attribute);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error aborts the whole record; the caller treats null as a failed
                    // advertise.
                    return null;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the poll sleep, such as ScanThread.cancel(), aborts the wait
            // with null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     *  Compare UUIDs, also with the byte order of uuid1 reversed.
     * @param uuid1
     * @param uuid2
     * @return True/False
     */
    private boolean isEqual(UUID uuid1, UUID uuid2)
    {
        // Exact equality is tried first; the reversed form matches UUIDs reported with the
        // opposite byte order.
        if (uuid1.equals(uuid2)) {
            return true;
        }

        // reverse uuid1.
        ByteBuffer bb = ByteBuffer.allocate(16);
        // The UUID is laid out as 16 big-endian bytes, most significant half first.
        bb.putLong(uuid1.getMostSignificantBits());
        bb.putLong(uuid1.getLeastSignificantBits());

        byte[] bytes = bb.array();
        // Three XORs swap each byte with its mirror without a temporary. Example:
        // 00112233-4455-6677-8899-aabbccddeeff reverses to ffeeddcc-bbaa-9988-7766-554433221100.
        for (int i = 0; i < bytes.length / 2; ++i) {
            bytes[i] ^= bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] ^= bytes[i];
            bytes[i] ^= bytes[bytes.length - i - 1];
        }
        // The swaps wrote into the buffer's backing array, so rewinding and reading two longs
        // rebuilds the reversed UUID.
        bb.rewind();
        UUID reversed = new UUID(bb.getLong(), bb.getLong());
        // Only uuid1 is reversed, so the argument order matters; isMatch() passes the
        // device-reported UUID as uuid1.
        if (!reversed.equals(uuid2)) {
            return false;
        }
        Logger.d(CLASS_NAME, "UUID reverse: " + uuid1.toString() + " -> " + reversed.toString());
        return true;
    }

    /**
     *  Configration.
     *  Required fields: [ mServiceId, mId, mControlConnectionUuid, mDataConnectionUuid ]
     */
    public static class Config
    {
        /** Bluetooth service name. */
        private String mServiceId;

        /** Identifier. */
        private String mId;

        /** Attribute. */
        private Map mAttribute;

        /** UUID for control connection. */
        private String mControlConnectionUuid;

        /** UUID for data connection. */
        private String mDataConnectionUuid;

        /** Advertise timeout. */
        private int mAdvertiseTimeoutMs = 1000;

        /** Scan wait timeout. */
        private int mScanWaitTimeoutMs = 10000;

        /**
         *  Constructor.
         */
        public Config()
        {
        }

        /**
         *  Set service id.
         * @param serviceId
         */
        public void setServiceId(String serviceId)
        {
            mServiceId = serviceId;
        }

        /**
         *  Get service id.
         * @return Service id.
         */
        public String getServiceId()
        {
            return mServiceId;
        }

        /**
         *  Set identifier.
         * @param id
         */
        public void setId(String id)
        {
            mId = id;
        }

        /**
         *  Get identifier.
         * @return Identifier.
         */
        public String getId()
        {
            return mId;
        }

        /**
         *  Set attribute.
         * @param name
         * @param value
         */
        public void setAttribute(String name, String value)
        {
            // The map is created on first use, so getAttribute() returns null until an attribute
            // is set. Setting the same name again replaces its value.
            if (mAttribute == null) {
                mAttribute = new HashMap<String, String>();
            }
            mAttribute.put(name, value);
        }

        /**
         *  Get attribution.
         * @return Attribution.
         */
        public Map<String, String> getAttribute()
        {
            // Returns the live map, not a copy, so later setAttribute() calls change what the next
            // advertise sends.
            return mAttribute;
        }

        /**
         * Set control connection uuid.
         * @param uuid
         */
        public void setControlConnectionUuid(String uuid)
        {
            mControlConnectionUuid = uuid;
        }

        /**
         * Get control connection uuid.
         * @return Control connection uuid.
         */
        public String getControlConnectionUuid()
        {
            return mControlConnectionUuid;
        }

        /**
         * Set data connection uuid.
         * @param uuid
         */
        public void setDataConnectionUuid(String uuid)
        {
            mDataConnectionUuid = uuid;
        }

        /**
         * Get data connection uuid.
         * @return Data connection uuid.
         */
        public String getDataConnectionUuid()
        {
            return mDataConnectionUuid;
        }

        /**
         * Set advertise timeout.
         * @param milliseconds
         */
        public void setAdvertiseTimeoutMs(int milliseconds)
        {
            // This one value is both the advertise wait limit and the upper bound of each poll
            // sleep. At 0 or below, recvAdvertise gives up after its first empty poll.
            mAdvertiseTimeoutMs = milliseconds;
        }

        /**
         * Get advertise timeout.
         * @return Milliseconds.
         */
        public int getAdvertiseTimeoutMs()
        {
            return mAdvertiseTimeoutMs;
        }

        /**
         * Check valid.
         * @return True/False
         */
        private boolean isValid()
        {
            // Only presence is checked. The UUID strings are parsed later by UUID.fromString(),
            // which throws IllegalArgumentException on a malformed value when a socket is first
            // created.
            if (mServiceId == null || mServiceId.isEmpty() ||
                    mId == null || mId.isEmpty() ||
                    mControlConnectionUuid == null || mControlConnectionUuid.isEmpty() ||
                    mDataConnectionUuid == null || mDataConnectionUuid.isEmpty()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Advertise thread.
     */
    private class AdvertiseThread extends Thread
    {
        /**
         * Server socket on the control UUID; peers connect to it only to read the advertise
         * record.
         */
        private BluetoothServerSocket mSocket;

        /**
         * Constructor.
         * @throws IOException
         */
        public AdvertiseThread() throws IOException
        {
            // Creates an RFCOMM server that publishes an SDP record under the service name and
            // control UUID; insecure RFCOMM accepts connections without pairing. Scanners find
            // this UUID through SDP before they connect.
            mSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(mConfig.getServiceId(), UUID.fromString(mConfig.getControlConnectionUuid()));
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            cancel();
        }

        /**
         * Cancel thread.
         */
        public void cancel()
        {
            // Closing the server socket makes the blocked accept() throw IOException, which ends
            // run() so the join can return.
            try {
                mSocket.close();
                join();
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Failed to close.");
                mSocket = null;
            } catch (InterruptedException e) {
                // Ignore.
                mSocket = null;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override
        public void run()
        {
            // Serves one client at a time. Each accepted socket gets the advertise, a short wait
            // for the client to hang up, and is then closed in finally.
            while (true) {
                BluetoothSocket bluetoothSocket = null;
                try {
                    // accept.
                    bluetoothSocket = mSocket.accept();
                    // A null socket from accept() ends the thread.
                    if (bluetoothSocket == null) {
                        return;
                    }
                    DatagramBluetoothSocket socket = new DatagramBluetoothSocket(bluetoothSocket);
                    Logger.d(CLASS_NAME, "Control connection accepted: " + socket.getRemoteDevice().toString());
                    // When the advertise cannot be sent, continue still passes through finally, so
                    // the socket is closed before the next accept().
                    if (!sendAdvertise(socket)) {
                        continue;
                    }

                    // disconnection observer.
                    long start = System.currentTimeMillis();
                    // Gives the client up to the advertise timeout to read the record and
                    // disconnect. The socket is closed either way, so a slow reader may lose the
                    // record.
                    while (true) {
                        if (!socket.isConnected()) {
                            break;
                        }
                        // timeout.
                        if (System.currentTimeMillis() - start >= mConfig.getAdvertiseTimeoutMs()) {
                            Logger.e(CLASS_NAME, "Advertise timedout.");
                            break;
                        }
                        Thread.sleep(mConfig.getAdvertiseTimeoutMs() < 100 ? mConfig.getAdvertiseTimeoutMs() : 100);
                    }
                } catch (IOException e) {
                    // An accept() failure, including the one caused by cancel() closing the server
                    // socket, ends the thread.
                    Logger.e(CLASS_NAME, "Advertise failed.");
                    e.printStackTrace();
                    return;
                } catch (InterruptedException e) {
                    // An interrupt during the disconnect wait only drops the current client; the
                    // loop goes back to accept().
                    Logger.e(CLASS_NAME, "Advertise failed.");
                    e.printStackTrace();
                } finally {
                    // Runs after every path through the body, including the continue above, so no
                    // accepted control socket is left open.
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException e) {
                            Logger.e(CLASS_NAME, "Unknown error.");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Listen thread.
     */
    private class ListenThread extends Thread
    {
        private BluetoothServerSocket mSocket;
        /**
         * Capacity 1: at most one accepted data socket waits for accept(), and run() blocks in
         * put() until it is taken.
         */
        private final BlockingQueue<BluetoothSocket> mAcceptedQueue = new ArrayBlockingQueue<BluetoothSocket>(1);

        /**
         * Constructor.
         * @throws IOException
         */
        public ListenThread() throws IOException
        {
            // Same service name as the advertise server, but on the data UUID, which is what
            // ConnectThread dials.
            mSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(mConfig.getServiceId(), UUID.fromString(mConfig.getDataConnectionUuid()));
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            cancel();
        }

        /**
         * Cancel thread.
         */
        public void cancel()
        {
            // The server socket is closed so accept() throws, and the thread is interrupted in
            // case it is blocked in put(). After the join, a socket still left in the queue is
            // closed because accept() will never take it.
            try {
                mSocket.close();
                interrupt();
                join();
                for (BluetoothSocket bluetoothSocket : mAcceptedQueue) {
                    bluetoothSocket.close();
                }
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Failed to close.");
                mSocket = null;
            } catch (InterruptedException e) {
                // Ignore.
                mSocket = null;
            }
        }

        /**
         * Accept request from winner.
         * @return Peer information.
         */
        public DeviceInfo accept()
        {
            // check state.
            if (mConnectionThreadController != null) {
                // Only one session exists at a time. A controller left in the field, even a
                // finished one, blocks accept() until close() clears it.
                return null;
            }
            // accepted check.
            while (true) {
                // Non-blocking: returns null at once when no peer is waiting.
                BluetoothSocket bluetoothSocket = mAcceptedQueue.poll();
                if (bluetoothSocket == null) {
                    return null;
                }
                DatagramBluetoothSocket socket = new DatagramBluetoothSocket(bluetoothSocket);
                // The connecting side sends its advertise first, so this blocks the caller for up
                // to the advertise timeout while the record arrives.
                DeviceInfo deviceInfo = recvAdvertise(socket);
                if (deviceInfo == null) {
                    // A peer whose record fails is closed and the next queued socket is tried;
                    // with a queue of one, that usually ends in null.
                    socket.close();
                    continue;
                }
                // The controller constructor throws IllegalArgumentException if the socket has
                // already dropped; the exception reaches accept()'s caller.
                mConnectionThreadController = new ConnectionThreadController(socket);
                mConnectionThreadController.start();
                Logger.d(CLASS_NAME, "Data connection accepted: " + deviceInfo.getDevice().toString());
                return deviceInfo;
            }
        }

        /**
         * Listen thread.
         */
        @Override
        public void run()
        {
            while (true) {
                BluetoothSocket bluetoothSocket = null;
                try {
                    // Blocks until a peer connects on the data UUID or cancel() closes the server
                    // socket.
                    bluetoothSocket = mSocket.accept();
                    if (bluetoothSocket == null) {
                        return;
                    }
                    // Blocks while a previous socket is still waiting, so a second peer holds here
                    // until accept() drains the first.
                    mAcceptedQueue.put(bluetoothSocket);
                } catch (IOException e) {
                    Logger.e(CLASS_NAME, "Accept failed.");
                    e.printStackTrace();
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException e1) {
                            Logger.e(CLASS_NAME, "Unknown error.");
                            e1.printStackTrace();
                        }
                    }
                    return;
                } catch (InterruptedException e) {
                    // An interrupt while waiting in put() closes the socket it held and continues the
                    // loop. On a closed server socket, the next accept() throws and ends the thread.
                    e.printStackTrace();
                    // Only put() throws InterruptedException, so the socket is non-null here.
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e1) {
                        Logger.e(CLASS_NAME, "Unknown error.");
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Scan thread.
     */
    private class ScanThread extends Thread
    {
        // uuid info.
        private class UuidInfo
        {
            private BluetoothDevice mDevice;
            private UUID[] mUuid;

            /**
             * The UUID array is copied. A null or empty array is stored as null, which isMatch()
             * rejects.
             */
            UuidInfo(BluetoothDevice device, UUID[] uuid)
            {
                mDevice = device;
                if (uuid == null || uuid.length == 0) {
                    mUuid = null;
                } else {
                    mUuid = new UUID[uuid.length];
                    System.arraycopy(uuid, 0, mUuid, 0, uuid.length);
                }
            }
        }

        /**
         * Set by cancel() and checked between devices, so a cancel lands between probes.
         */
        private final AtomicBoolean mExit;
        /**
         * Candidate devices from ACTION_NAME_CHANGED; guarded by this thread object's monitor,
         * shared with popScanDevice() and pushUuid().
         */
        private final Set<BluetoothDevice> mFoundDevices;
        /**
         * Device whose SDP fetch is pending. pushUuid() compares against it and clears it when the
         * reply arrives.
         */
        private BluetoothDevice mFetchingDevice;
        /**
         * Slot filled by pushUuid(); popScanDevice() reads it after waking.
         */
        private UuidInfo mFetchedUuidInfo;
        /**
         * Single worker that runs the connect-timeout task, one per probe.
         */
        private final ScheduledExecutorService mService;
        /**
         * Future of the current timeout task, cancelled after a connect that finished in time.
         */
        private ScheduledFuture<?> mFuture;

        /**
         * Constructor.
         */
        public ScanThread()
        {
            mExit = new AtomicBoolean(false);
            mFoundDevices = new HashSet<BluetoothDevice>();
            mFetchingDevice = null;
            mFetchedUuidInfo = null;
            mService = Executors.newSingleThreadScheduledExecutor();
            mFuture = null;
        }

        /**
         * Push found device.
         * @param device
         * @return True/False
         */
        public boolean pushFoundDevice(BluetoothDevice device)
        {
            if (device == null) {
                return false;
            }
            // Devices are taken before the thread starts and while it waits on its monitor. While
            // it is actively running they are refused, so a late name change may be dropped.
            if (getState() == Thread.State.RUNNABLE) {
                return false;
            }
            synchronized (this) {
                // The set removes duplicates using BluetoothDevice equality, so one device is
                // probed once per scan.
                return mFoundDevices.add(device);
            }
        }

        /**
         * push fetched uuid.
         * @param device
         * @param uuid
         * @return True/False
         */
        public boolean pushUuid(BluetoothDevice device, UUID[] uuid)
        {
            // Called from the receiver while popScanDevice() sits in wait(), which releases the
            // monitor.
            synchronized (this) {
                // check state.
                if (mFetchingDevice == null) {
                    return false;
                }
                if (device == null) {
                    Logger.e(CLASS_NAME, "Unknown error.");
                    return false;
                }
                // Only the pending device's reply is used; replies for other devices still return
                // true but change nothing. notifyAll() wakes the waiting scan loop early.
                if (mFetchingDevice.equals(device)) {
                    mFetchingDevice = null;
                    mFetchedUuidInfo = new UuidInfo(device, uuid);
                    notifyAll();
                }
                return true;
            }
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            cancel();
        }

        /**
         * Cancel thread.
         */
        public void cancel()
        {
            // The flag stops the next loop turn. The interrupt cuts short a wait() in
            // popScanDevice() or a sleep in recvAdvertise.
            mExit.set(true);
            interrupt();
            try {
                // Joining a thread that was never started returns at once, so cancel() also works
                // before DISCOVERY_FINISHED.
                join();
            } catch (InterruptedException e) {
                Logger.e(CLASS_NAME, "Unknown error.");
                e.printStackTrace();
            }
            // shutdownNow() drops a pending timeout task so it cannot close a socket after the
            // scan has ended.
            mService.shutdownNow();
        }

        /**
         * Run thread.
         */
        @Override
        public void run()
        {
            // scan() returns only after every candidate is probed or the loop is stopped.
            scan();
            mService.shutdownNow();
            // Written from this worker thread, so getDiscoveryState() can turn INACTIVATED without
            // any call from the app.
            mDiscoveryState = DiscoveryState.INACTIVATED;
        }

        /**
         * Scan.
         * @return True/False
         */
        private boolean scan()
        {
            // check state.
            if (mBluetoothAdapter.isDiscovering()) {
                // Started only on DISCOVERY_FINISHED, so normally the adapter is idle here; a new
                // discovery started meanwhile makes the whole scan a no-op.
                Logger.e(CLASS_NAME, "Can not scan in discovering.");
                return false;
            }
            // uuid check.
            while (!mExit.get()) {
                // Each turn takes one device whose SDP record lists both UUIDs and probes it. A
                // failed probe does not stop the loop; a null device does.
                BluetoothDevice device = popScanDevice();
                if (device == null) {
                    Logger.d(CLASS_NAME, "Finished scan.");
                    break;
                }
                if (!scan(device)) {
                    Logger.e(CLASS_NAME, "Failed to scan.");
                }
            }
            return true;
        }

        /**
         * Pop scan device.
         * @return Scan device.
         */
        private BluetoothDevice popScanDevice()
        {
            while (true) {
                // Each pass starts at most one SDP fetch and waits for its reply under the
                // monitor. A device that does not match makes the loop go round again for the next
                // candidate.
                boolean fetchingStarted = false;
                synchronized (this) {
                    // fetch uuid.
                    for (BluetoothDevice device : mFoundDevices) {
                        // fetch uuid.
                        if (!device.fetchUuidsWithSdp()) {
                            // A device whose fetch request is refused stays in the set and is
                            // tried again on the next pass. If every remaining device refuses, no
                            // fetch starts and the scan ends.
                            Logger.e(CLASS_NAME, "Failed to fetchUuidsWithSdp()");
                            continue;
                        }
                        Logger.d(CLASS_NAME, "Fetching UUID. (device = " + device.toString() + ")");
                        mFetchingDevice = device;
                        mFetchedUuidInfo = null;
                        // The device is removed and the loop exits at once, so the iterator is
                        // never advanced after the set changed.
                        mFoundDevices.remove(mFetchingDevice);
                        fetchingStarted = true;
                        break;
                    }

                    // wait fetch uuid is finish.
                    if (fetchingStarted) {
                        // wait() releases the monitor so pushUuid() can deliver the reply. The
                        // limit is mScanWaitTimeoutMs, 10000 ms by default.
                        try {
                            // fetching wait timeout.
                            wait(mConfig.mScanWaitTimeoutMs);
                        } catch (InterruptedException e) {
                            // An interrupt, from cancel(), ends the whole scan.
                            return null;
                        }
                        if (mFetchedUuidInfo == null) {
                            Logger.e(CLASS_NAME, "Fetch UUID timed out.");
                            // One device that never answers within the wait ends the scan for all
                            // remaining candidates.
                            return null;
                        }
                        // A device that lacks either UUID is skipped. Example: one listing only
                        // the control UUID gives control true and data false, so the loop moves to
                        // the next candidate.
                        if (!isMatch(mFetchedUuidInfo) || mFetchedUuidInfo.mDevice == null) {
                            continue;
                        }
                        return mFetchedUuidInfo.mDevice;
                    }
                }

                // finish scan.
                return null;
            }
        }

        /**
         * Scan.
         * @param device Scan device.
         * @return True/False
         */
        private boolean scan(final BluetoothDevice device)
        {
            if (device == null) {
                return false;
            }
            Logger.d(CLASS_NAME, "Try to scan. (device = " + device.toString() + ")");
            // check already scan.
            synchronized (mFoundNodes) {
                // DeviceInfo equality includes id and attributes, so an already-probed device is
                // found by its BluetoothDevice here rather than with contains().
                for (Iterator<DeviceInfo> it = mFoundNodes.iterator(); it.hasNext(); ) {
                    DeviceInfo info = it.next();
                    BluetoothDevice scannedDevice = info.getDevice();
                    if (scannedDevice == null) {
                        continue;
                    }
                    if (scannedDevice.equals(device)) {
                        Logger.d(CLASS_NAME, "Already scanned. (device = " + device.toString() + ")");
                        return false;
                    }
                }
            }
            // scan.
            BluetoothSocket socket = null;
            try {
                // Connects to the peer's advertise server, not its session server.
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mConfig.getControlConnectionUuid()));
                // closes the socket when connect() takes too long.
                class Task implements Runnable {
                    private BluetoothSocket mSocket;
                    public Task(BluetoothSocket socket)
                    {
                        mSocket = socket;
                    }

                    @Override
                    public void run() {
                        try {
                            mSocket.close();
                        } catch (IOException e) {
                            Logger.e(CLASS_NAME, "Unknown error.");
                            e.printStackTrace();
                        }
                    }
                };
                // RFCOMM connect() has no timeout argument. The task closes the socket after 3000
                // ms, which makes a still-blocked connect() throw IOException and the probe fail.
                mFuture = mService.schedule(new Task(socket), CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                socket.connect();
                // cancel(false) returns false when the task has already run or is running; the
                // socket may then be closed, so the probe is dropped even though connect()
                // returned.
                if (!mFuture.cancel(false)) {
                    Logger.e(CLASS_NAME, "Unknown error.");
                    return false;
                }
                DatagramBluetoothSocket datagramSocket = new DatagramBluetoothSocket(socket);
                Logger.d(CLASS_NAME, "Scanning for " + datagramSocket.getRemoteDevice().toString());
                // Reads the peer's advertise within the advertise timeout; the address stored in
                // DeviceInfo is the one the socket reports.
                DeviceInfo deviceInfo = recvAdvertise(datagramSocket);
                if (deviceInfo == null) {
                    return false;
                }

                // scan successful.
                Logger.d(CLASS_NAME, "Scan succeeded: address = " + deviceInfo.getDevice().getAddress() + ", id = " + deviceInfo.getId()
                    + ", attribute = " + (deviceInfo.getAttribute() == null ? "" : deviceInfo.getAttribute().toString()));
                synchronized (mFoundNodes) {
                    // Adding under the set's lock lets getDetectedDeviceInfoList() and
                    // getConnectionState() read the set from other threads.
                    mFoundNodes.add(deviceInfo);
                }
                return true;
            } catch (Throwable e) {
                Logger.e(CLASS_NAME, "Scan failed.");
                e.printStackTrace();
                return false;
            } finally {
                // disconnect socket.
                if (socket != null) {
                    try {
                        // The control socket is always closed, which ends the peer's disconnect
                        // wait so it can accept the next scanner.
                        socket.close();
                    } catch (IOException e) {
                        Logger.e(CLASS_NAME, "Unknown error.");
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Compare UUID.
         * @param uuidInfo
         * @return True/False
         */
        private boolean isMatch(UuidInfo uuidInfo)
        {
            if (uuidInfo == null || uuidInfo.mDevice == null || uuidInfo.mUuid == null) {
                return false;
            }

            // control/data connection uuid matched.
            boolean control = false;
            // Each flag sticks once found, so both UUIDs may come from different entries and in
            // either byte order.
            boolean data = false;
            for (UUID uuid : uuidInfo.mUuid) {
                Logger.d(CLASS_NAME, "UUID: device = " + uuidInfo.mDevice.toString() + ", uuid = " + uuid.toString());
                if (!control) {
                    control = isEqual(uuid, UUID.fromString(mConfig.getControlConnectionUuid()));
                }
                if (!data) {
                    data = isEqual(uuid, UUID.fromString(mConfig.getDataConnectionUuid()));
                }
            }

            return (control && data);
        }
    }

    /**
     * Connect thread.
     */
    private class ConnectThread extends Thread
    {
        /**
         * Created in the constructor so close() and getConnectionState() can read its remote
         * device before and during connect().
         */
        private BluetoothSocket mSocket;

        /**
         * Constructor.
         * @param device 接続相手.
         * @throws IOException
         */
        public ConnectThread(BluetoothDevice device) throws IllegalArgumentException, IOException
        {
            if (device == null) {
                throw new IllegalArgumentException("Invalid argument.");
            }
            // Creating the socket does not connect; run() does that on the thread.
            mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mConfig.getDataConnectionUuid()));
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            cancel();
        }

        /**
         * Cancel thread.
         */
        public void cancel()
        {
            // Closing makes a blocked connect() throw IOException, so run() ends and the join
            // returns.
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
                join();
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Failed to close.");
                mSocket = null;
            } catch (InterruptedException e) {
                // Ignore.
                mSocket = null;
            }
        }

        /**
         * 接続開始.
         */
        @Override
        public void run()
        {
            // Refuses to connect while the adapter is discovering. The thread then ends, but
            // mConnectThread stays set, so connect() keeps refusing until close() clears it.
            if (mBluetoothAdapter.isDiscovering()) {
                Logger.e(CLASS_NAME, "Can not connect in discovering.");
                return;
            }
            // connect.
            try {
                // Blocks for as long as the platform allows; only cancel() or close() can cut it
                // short.
                mSocket.connect();
                DatagramBluetoothSocket socket = new DatagramBluetoothSocket(mSocket);
                Logger.d(CLASS_NAME, "Connected to " + socket.getRemoteDevice().toString());

                // send advertise.
                if (!sendAdvertise(socket)) {
                    // The peer's accept() needs this record to identify the caller, so a session
                    // is not started without it.
                    Logger.e(CLASS_NAME, "Failed to send advertise.");
                    socket.close();
                    return;
                }

                // controller.
                mConnectionThreadController = new ConnectionThreadController(socket);
                // The controller is stored from this worker thread. getConnectionState() reports
                // ESTABLISHED once both of its threads run.
                mConnectionThreadController.start();
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Connect failed.");
                e.printStackTrace();
                try {
                    mSocket.close();
                } catch (IOException e1) {
                    Logger.e(CLASS_NAME, "Unknown error.");
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Connect information(id/attribute).
     */
    public static class DeviceInfo
    {
        /**
         * Raw Map holding the String-to-String attributes parsed from JSON, or null when the peer
         * sent none.
         */
        private BluetoothDevice mDevice;
        private String mId;
        private Map mAttribute;

        /**
         * 接続情報コンストラクタ.
         * @param device
         * @param id
         * @param attribute
         */
        private DeviceInfo(BluetoothDevice device, String id, Map attribute)
        {
            // Private, so only the advertise reader builds these, always from a received record.
            mDevice = device;
            mId = id;
            mAttribute = attribute;
        }

        /**
         * 相手のIDを取得する.
         * @return
         */
        public String getId()
        {
            return mId;
        }

        /**
         * 相手の属性を取得する.
         * @return
         */
        public Map<String, String> getAttribute()
        {
            return mAttribute;
        }

        /**
         * Bluetoothデバイスを返します.
         * @return Bluetoothデバイス
         */
        private BluetoothDevice getDevice()
        {
            // Private, but the outer class uses it to match a DeviceInfo to sockets and threads.
            return mDevice;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o)
        {
            // All three fields take part, so the same device with changed attributes counts as a
            // different entry in mFoundNodes.
            if (o == null) {
                return false;
            }
            if (!(o instanceof DeviceInfo)) {
                // Object.equals compares identity, so any other type gives false.
                return super.equals(o);
            }
            DeviceInfo other = (DeviceInfo)o;
            return ((mDevice == null ? other.mDevice == null : mDevice.equals(other.mDevice))
                    && (mId == null ? other.mId == null : mId.equals(other.mId))
                    && (mAttribute == null ? other.mAttribute == null : mAttribute.equals(other.mAttribute)));
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Summing the same three fields keeps equal objects with equal hashes, as HashSet
            // requires.
            int hash = 0;
            hash += (mDevice == null ? 0 : mDevice.hashCode());
            hash += (mId == null ? 0 : mId.hashCode());
            hash += (mAttribute == null ? 0 : mAttribute.hashCode());
            return hash;
        }

    }

    /**
     * Protocol header.
     */
    private class ProtocolHeader
    {
        /**
         * 0xffff is the most a 2-byte unsigned length can express. It hides the outer 1500-byte
         * limit inside this class.
         */
        private static final int MAX_DATA_LENGTH = 0xffff;
        private byte[] mData;

        /**
         * Constructor.
         */
        public ProtocolHeader()
        {
            mData = null;
        }

        /**
         * Set data.
         * @param data
         * @return True/False
         */
        public boolean setData(byte[] data)
        {
            // Empty payloads are refused, so a zero length never goes on the wire. A null array
            // throws NullPointerException. The payload is copied.
            if (data.length == 0 || data.length > MAX_DATA_LENGTH) {
                return false;
            }
            mData = new byte[data.length];
            System.arraycopy(data, 0, mData, 0, mData.length);
            return true;
        }

        /**
         * Get data.
         * @return Data.
         */
        public byte[] getData()
        {
            return mData;
        }

        /**
         * Serialize data.
         * @return Buffer.
         */
        public byte[] Serialize()
        {
            if (mData == null || mData.length > MAX_DATA_LENGTH) {
                return null;
            }
            // ByteBuffer writes big-endian. Example: a 3-byte payload becomes 00 03 followed by
            // the 3 bytes. A 65535-byte payload casts to short -1 and is written FF FF.
            ByteBuffer buffer = ByteBuffer.allocate(2 + mData.length);
            buffer.putShort((short)mData.length);
            buffer.put(mData);
            return buffer.array();
        }

        /**
         * Deserialize data.
         * @param buffer
         * @return Parsed length.
         */
        public int Deserialize(byte[] buffer)
        {
            // A null buffer reports 0 bytes parsed, the same as an incomplete frame.
            return (buffer == null ? 0 : Deserialize(buffer, buffer.length));
        }

        /**
         * Deserialize data.
         * @param buffer
         * @param length
         * @return Parsed length.
         */
        public int Deserialize(byte[] buffer, int length)
        {
            // At least the 2-byte length must be present, and length may not exceed the array.
            if (buffer == null || (length < 2) || buffer.length < length) {
                return 0;
            }
            // Only the first frame in the buffer is examined.
            ByteBuffer bb = ByteBuffer.wrap(buffer);

            // length.
            int dataLength = bb.getShort() & 0xffff;

            // check length.
            if (dataLength == 0 || dataLength > length - 2 || dataLength > MAX_DATA_LENGTH) {
                // 0 means "nothing parsed yet". Example: 00 05 with 3 payload bytes and length 5
                // gives 5 > 3, so the caller waits for more. A declared length of 0 also returns 0
                // and can never parse.
                return 0;
            }

            // parse data.
            byte[] data = bb.array();
            // bb.array() is the caller's buffer itself, so this compares against its full size.
            if (data.length < dataLength) {
                return 0;
            }
            if (!setData(Arrays.copyOfRange(data, 2, 2 + dataLength))) {
                return 0;
            }

            // The count of bytes consumed, header included, which recv() uses to shift the buffer.
            return 2 + dataLength;
        }
    }

    /**
     * Bluetooth data socket.
     */
    private class DatagramBluetoothSocket
    {
        /**
         * Wraps a BluetoothSocket so each send() is one length-prefixed frame and each recv()
         * returns at most one whole frame.
         */
        private BluetoothSocket mSocket = null;
        private OutputStream mOutputStream = null;
        private InputStream mInputStream = null;
        /**
         * Accumulates bytes across reads until a full frame is present. A frame longer than 2046
         * payload bytes can never fit.
         */
        private final byte[] mRecvBuffer = new byte[BUFFER_LENGTH];
        /**
         * Count of valid bytes at the front of mRecvBuffer.
         */
        private int mRecvBufferUseLength = 0;

        /**
         * Constructor.
         * @param socket
         */
        public DatagramBluetoothSocket(BluetoothSocket socket)
        {
            // The streams are fetched once. If that fails they stay null, send() refuses, and
            // recv() only drains what is buffered, which is nothing.
            mSocket = socket;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                if (mSocket != null) {
                    outputStream = mSocket.getOutputStream();
                    inputStream = mSocket.getInputStream();
                }
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Failed to initialize.");
                e.printStackTrace();
            }
            mOutputStream = outputStream;
            mInputStream = inputStream;
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            close();
        }

        /**
         * Close.
         */
        public void close()
        {
            // Reading the field once into a local means a concurrent close() from another thread
            // cannot null it between the check and the call.
            BluetoothSocket socket = mSocket;
            if (socket == null) {
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Unknown error.");
                e.printStackTrace();
            }
            // Clearing the field makes isConnected() false for every holder of this object, which
            // is how RecvThread and SendThread learn the session ended.
            mSocket = null;
        }

        /**
         * Connection state.
         * @return True/False
         */
        public boolean isConnected()
        {
            BluetoothSocket socket = mSocket;
            if (socket == null) {
                return false;
            }
            return socket.isConnected();
        }

        /**
         * Get remote device.
         * @return Remote device.
         */
        public BluetoothDevice getRemoteDevice()
        {
            // Null once the socket is closed or disconnected.
            BluetoothSocket socket = mSocket;
            if (!isConnected()) {
                return null;
            }
            return socket.getRemoteDevice();
        }

        /**
         * Send.
         * @param data
         * @return True/False
         */
        public boolean send(byte[] data)
        {
            // Payloads are limited to 1..65535 bytes by the header; the outer send() applies the
            // tighter 1500-byte limit first.
            if (mOutputStream == null || !isConnected()) {
                return false;
            }
            // Serialize.
            ProtocolHeader header = new ProtocolHeader();
            if (!header.setData(data)) {
                Logger.e(CLASS_NAME, "Failed to serialize.");
                return false;
            }
            byte[] rawData = header.Serialize();
            if (rawData == null || rawData.length == 0) {
                Logger.e(CLASS_NAME, "Failed to serialize.");
                return false;
            }

            // Send.
            try {
                // The header and payload go out in one write, and flush() pushes them to the
                // stream before returning.
                mOutputStream.write(rawData);
                mOutputStream.flush();
            } catch (IOException e) {
                Logger.e(CLASS_NAME, "Failed to send.");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Receive.
         * @return Receive data.
         */
        public byte[] recv()
        {
            if (mRecvBufferUseLength < 0) {
                Logger.e(CLASS_NAME, "Unknown error.");
                return null;
            }

            // recv.
            if (mInputStream == null || !isConnected()) {
                // block for deserialize.
                if (mRecvBufferUseLength == 0) {
                    // After close, frames already buffered are still returned; null comes back
                    // only when nothing is buffered.
                    return null;
                }
            } else {
                // receive from InputStream.
                if (mRecvBuffer.length > mRecvBufferUseLength) {
                    try {
                        // available() is checked so the call does not block. One read takes at
                        // most the free space left in the buffer.
                        if (mInputStream.available() != 0) {
                            int receiveLength = mInputStream.read(mRecvBuffer, mRecvBufferUseLength, mRecvBuffer.length - mRecvBufferUseLength);
                            // -1 means the peer closed the stream, so the socket is closed;
                            // buffered frames can still be drained.
                            if (receiveLength < 0) {
                                close();
                            } else {
                                mRecvBufferUseLength += receiveLength;
                            }
                        }
                    } catch (IOException e) {
                        Logger.e(CLASS_NAME, "Failed to recv.");
                        e.printStackTrace();
                    }
                }
            }

            // Deserialize.
            ProtocolHeader header = new ProtocolHeader();
            // Parses one frame from the buffer front; bytes of a following frame stay for the next
            // call.
            int deserializedLength = header.Deserialize(mRecvBuffer, mRecvBufferUseLength);
            if (deserializedLength <= 0) {
                // need more data.
                if (mRecvBuffer.length <= mRecvBufferUseLength) {
                    // A full buffer with no parsable frame can never progress. Example: a header
                    // of 09 00 claims 2304 bytes, more than the 2048-byte buffer holds, so the
                    // socket is closed.
                    Logger.e(CLASS_NAME, "Protocol violation.");
                    close();
                }
                return null;
            }

            // Shifts the rest to the front. Example: 10 bytes buffered and a 7-byte frame consumed
            // leave 3 bytes at index 0.
            System.arraycopy(mRecvBuffer, deserializedLength, mRecvBuffer, 0, mRecvBufferUseLength - deserializedLength);
            mRecvBufferUseLength -= deserializedLength;

            return header.getData();
        }
    }

    /**
     * Communication thread to peer.
     */
    private class ConnectionThreadController
    {
        /**
         * One socket is shared by both worker threads. Whichever thread ends first closes it, and
         * that stops the other.
         */
        private DatagramBluetoothSocket mSocket;
        // The peer, still known once the socket has closed, so that close() finds the session.
        private BluetoothDevice mRemoteDevice;
        /**
         * Bounded to 100 frames; the outer send() uses offer() and gets false when full.
         */
        private BlockingQueue<byte[]> mSendQueue;
        /**
         * ArrayDeque is not thread-safe, so RecvThread and the outer recv() only touch it inside
         * synchronized blocks on the queue.
         */
        private Queue<byte[]> mRecvQueue;
        private SendThread mSendThread;
        private RecvThread mRecvThread;

        /**
         * Receive thread.
         */
        private class RecvThread extends Thread
        {
            private DatagramBluetoothSocket mSocket;
            private Queue<byte[]> mRecvQueue;

            /**
             * Constructor.
             * @param socket
             * @param recvQueue
             * @throws IllegalArgumentException
             */
            public RecvThread(DatagramBluetoothSocket socket, Queue<byte[]> recvQueue) throws IllegalArgumentException
            {
                // A socket already dropped makes construction throw, so a controller is never
                // built around a dead link.
                if (socket == null || !socket.isConnected()) {
                    throw new IllegalArgumentException("Invalid argument.");
                }
                try {
                    // A SecurityException from raising priority is only logged; the thread still
                    // runs.
                    setPriority(Thread.MAX_PRIORITY);
                } catch (SecurityException e) {
                    Logger.e(CLASS_NAME, "Failed to set priority.");
                }
                mSocket = socket;
                mRecvQueue = recvQueue;
            }

            /**
             * Communication thread to peer.
             */
            @Override
            public void run()
            {
                byte[] readBytes;
                try {
                    // Starts each session with an empty queue.
                    synchronized (mRecvQueue) {
                        mRecvQueue.clear();
                    }
                    // Runs until the socket is closed by either thread, by cancel() or by end of
                    // stream.
                    while (mSocket.isConnected()) {
                        // enqueue.
                        synchronized (mRecvQueue) {
                            // The socket is read only while fewer than 100 frames are queued. A
                            // full queue leaves data in the stream until recv() drains some. A
                            // frame that arrives goes straight into the queue and the loop repeats
                            // without sleeping.
                            if (mRecvQueue.size() < MAX_QUEUE_SIZE) {
                                readBytes = mSocket.recv();
                                if (readBytes != null && readBytes.length != 0) {
                                    mRecvQueue.add(readBytes);
                                    continue;
                                }
                            }
                        }
                        try {
                            // Polls about every millisecond while idle. An interrupt is logged and
                            // does not end the loop.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Closing here also ends SendThread at its next check. Frames not yet read by
                    // the app are discarded.
                    mSocket.close();
                    synchronized (mRecvQueue) {
                        mRecvQueue.clear();
                    }
                }
            }
        }

        /**
         * Send thread.
         */
        private class SendThread extends Thread
        {
            private DatagramBluetoothSocket mSocket;
            private BlockingQueue<byte[]> mSendQueue;

            /**
             * Constructor.
             * @param socket
             * @param sendQueue
             * @throws IllegalArgumentException
             */
            public SendThread(DatagramBluetoothSocket socket, BlockingQueue<byte[]> sendQueue) throws IllegalArgumentException
            {
                if (socket == null || !socket.isConnected()) {
                    throw new IllegalArgumentException("Invalid argument.");
                }
                try {
                    setPriority(Thread.MAX_PRIORITY);
                } catch (SecurityException e) {
                    Logger.e(CLASS_NAME, "Failed to set priority.");
                }
                mSocket = socket;
                mSendQueue = sendQueue;
            }

            /**
             * Communication thread to peer.
             */
            @Override
            public void run()
            {
                try {
                    // take() blocks until the app queues data. A failed send is logged and not
                    // retried; the loop exits once the socket reports disconnected.
                    while (mSocket.isConnected()) {
                        // wait.
                        byte[] writeBytes = mSendQueue.take();
                        // send.
                        if (!mSocket.send(writeBytes)) {
                            Logger.e(CLASS_NAME, "Failed to send.");
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt from cancel() wakes take() and ends the thread.
                    e.printStackTrace();
                } finally {
                    // Closing ends RecvThread too, and queued but unsent frames are dropped.
                    mSocket.close();
                    mSendQueue.clear();
                }
            }
        };

        /**
         * Constructor.
         * @param socket
         */
        public ConnectionThreadController(DatagramBluetoothSocket socket) throws IllegalArgumentException
        {
            // Both threads get the same socket; the constructors throw IllegalArgumentException if
            // it is not connected.
            mSocket = socket;
            // Captured now because getRemoteDevice() returns null once the socket closes.
            mRemoteDevice = socket.getRemoteDevice();
            mSendQueue = new ArrayBlockingQueue<byte[]>(MAX_QUEUE_SIZE);
            mRecvQueue = new ArrayDeque<byte[]>();
            mSendThread = new SendThread(mSocket, mSendQueue);
            mRecvThread = new RecvThread(mSocket, mRecvQueue);
        }

        /**
         * Begin communication.
         */
        public void start()
        {
            // Both threads must be started; isAlive() is false until they are.
            mSendThread.start();
            mRecvThread.start();
        }

        /**
         * Stop communication.
         */
        public void cancel()
        {
            // The socket is closed first so RecvThread leaves its loop. SendThread is interrupted
            // because it may be blocked in take(). Then both are joined.
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
                mSendThread.interrupt();
                mSendThread.join();
                mRecvThread.join();
            } catch (InterruptedException e) {
                // Ignore.
                mSocket = null;
            }
        }

        /**
         * Connecting.
         * @return True/False
         */
        public boolean isAlive()
        {
            // Both threads must run. Once either exits, it has closed the shared socket and the
            // session counts as ended.
            return (mSendThread.isAlive() && mRecvThread.isAlive());
        }

        /**
         * Finalizer.
         */
        @Override
        protected void finalize()
        {
            cancel();
        }
    }

    /**
     * At most one outgoing attempt or live session exists; both fields must be cleared by close()
     * first. True only means the connect thread started, so callers poll getConnectionState() for
     * ESTABLISHED. A null argument throws NullPointerException.
     */
    public boolean connect(DeviceInfo deviceInfo)
    {
        // check state.
        if (mConnectThread != null || mConnectionThreadController != null) {
            return false;
        }

        // connect data socket.
        try {
            // The constructor throws IllegalArgumentException when the DeviceInfo carries no
            // device; only IOException is caught here.
            mConnectThread = new ConnectThread(deviceInfo.getDevice());
            mConnectThread.start();
            return true;
        } catch (IOException e) {
            Logger.e(CLASS_NAME, "Unknown error.");
        }
        return false;
    }

    /**
     * Works only while discoverable threads exist. It returns null at once when no peer has
     * connected, and otherwise blocks for at most the advertise timeout.
     */
    public DeviceInfo accept()
    {
        // check state.
        if (mListenThread == null) {
            return null;
        }

        // accepted check.
        return mListenThread.accept();
    }

    /**
     * Matches by BluetoothDevice, so any DeviceInfo for the same peer closes the session. True
     * means a connect thread or a controller was stopped, and both fields are cleared so connect()
     * and accept() work again.
     */
    public boolean close(DeviceInfo deviceInfo)
    {
        boolean result = false;
        if (deviceInfo == null) {
            return false;
        }

        // stop connect thread.
        if (mConnectThread != null && deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
            // The raw socket's remote device is known before connecting, so a pending attempt can
            // be matched.
            result = true;
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // stop controller connection thread.
        if (mConnectionThreadController != null && deviceInfo.getDevice().equals(mConnectionThreadController.mRemoteDevice)) {
            // Matching uses the remote device captured at construction, so a session whose socket
            // already closed is still found and cleared.
            result = true;
            mConnectionThreadController.cancel();
            mConnectionThreadController = null;
        }

        return result;
    }

    public ConnectionState getConnectionState(DeviceInfo deviceInfo)
    {
        // check state.
        if (deviceInfo == null) {
            return ConnectionState.CLOSED;
        }

        // establishing connection.
        if (mConnectionThreadController != null && mConnectionThreadController.isAlive()
                && deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
            // A live controller takes precedence over a connect thread for the same device.
            return ConnectionState.ESTABLISHED;
        }

        // connecting.
        if (mConnectThread != null && mConnectThread.isAlive()
                && deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
            // A connect thread still in connect() or sending its advertise reports CONNECTING.
            return ConnectionState.CONNECTING;
        }

        // find.
        synchronized (mFoundNodes) {
            // Found-node equality includes id and attributes, so only a DeviceInfo matching a scan
            // result exactly reports OPEN.
            if (mFoundNodes.contains(deviceInfo)) {
                return ConnectionState.OPEN;
            }
        }

        // unknown state.
        return ConnectionState.CLOSED;
    }

    public boolean send(DeviceInfo deviceInfo, byte[] data)
    {
        // check state.
        if (mConnectionThreadController == null || !mConnectionThreadController.isAlive()) {
            // A controller whose threads have ended refuses sends even before close() clears it.
            return false;
        }
        // Data can only go to the peer of the current session.
        if (deviceInfo == null
                || !deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
            return false;
        }
        // This 1500-byte limit is tighter than the 65535-byte frame limit. Example: a 1501-byte
        // array is refused here. The array is queued by reference, so changing it before it is
        // sent changes what goes out.
        if (data == null || data.length == 0 || data.length > MAX_DATA_LENGTH) {
            return false;
        }

        // send.
        return mConnectionThreadController.mSendQueue.offer(data);
    }

    public byte[] recv(DeviceInfo deviceInfo)
    {
        // check state.
        if (mConnectionThreadController == null || !mConnectionThreadController.isAlive()) {
            // Returns null both when no session exists and when the session's threads have ended.
            return null;
        }
        // A DeviceInfo for another device returns null, which looks the same as an empty queue.
        if (deviceInfo == null
                || !deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
            return null;
        }

        // recv.
        synchronized (mConnectionThreadController.mRecvQueue) {
            // Frames come back in arrival order, one per call; null means none is waiting.
            return mConnectionThreadController.mRecvQueue.poll();
        }
    }
}
