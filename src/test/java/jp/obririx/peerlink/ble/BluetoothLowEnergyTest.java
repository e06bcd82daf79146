/*
 * Drives BluetoothLowEnergy under Robolectric, with GameStart activities as phones that share one
 * default adapter. start() builds each link from a Config and records it for tearDown, and
 * answer() plays the user at the BluetoothSwitch screens, idling the main looper after each step.
 * link() pairs two links: the peer advertises, its advertisement is placed with BleAir and queued
 * as my scan result, my central connects and the peer accepts, leaving mMe, mToPeer and mFromMe
 * for the tests. The link works on real threads, so await() polls in wall time rather than
 * stepping a clock.
 */
package jp.obririx.peerlink.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import jp.obririx.GameStart;
import jp.obririx.peerlink.ble.BluetoothLowEnergy.DeviceState;
import jp.obririx.peerlink.ble.BluetoothLowEnergySocket.State;
import jp.obririx.stubs.BleAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLowEnergyTest {
    /**
     * Both phones use this service UUID, and the peer's advertisement must list it as its only
     * service UUID.
     */
    private static final String SERVICE = "5d9a0001-7c1e-4b8e-9a51-2f0c3e6b1a10";
    /**
     * Every link start() builds; tearDown destructs each, including mMe after
     * readsLongPeerHeaderAndDestructEndsLink has already destructed it, so destruct must bear a
     * second call.
     */
    private final List<BluetoothLowEnergy> mMade = new ArrayList<>();
    private BluetoothAdapter mAdapter;
    /** What link() made: my link, my socket to the peer, the peer's socket from me. */
    private BluetoothLowEnergy mMe;
    private BluetoothLowEnergySocket mToPeer;
    private BluetoothLowEnergySocket mFromMe;

    @Before
    public void setUp() {
        // A phone with BLE; its Bluetooth is off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The process has one default adapter, so all phones in a test share its on/off state.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown() {
        for (BluetoothLowEnergy ble : mMade) {
            ble.destruct();
        }
    }

    /** A link for the phone; attributes are optional, so a null team sets none. */
    private BluetoothLowEnergy start(Activity phone, String id, String team) {
        BluetoothLowEnergy.Config config = new BluetoothLowEnergy.Config();
        config.setServiceId("pes-match");
        config.setId(id);
        if (team != null) {
            config.setAttribute("team", team);
        }
        config.setServiceUuid(SERVICE);
        config.setPeripheralAdvertisementUuid("5d9a0002-7c1e-4b8e-9a51-2f0c3e6b1a10");
        config.setCentralAdvertisementUuid("5d9a0003-7c1e-4b8e-9a51-2f0c3e6b1a10");
        config.setUplinkUuid("5d9a0004-7c1e-4b8e-9a51-2f0c3e6b1a10");
        config.setDownlinkUuid("5d9a0005-7c1e-4b8e-9a51-2f0c3e6b1a10");
        BluetoothLowEnergy ble = new BluetoothLowEnergy(config, phone);
        mMade.add(ble);
        return ble;
    }

    /**
     * Skips other started activities until the BluetoothSwitch one; if none was started,
     * getNextStartedActivity gives null and the loop throws NullPointerException.
     */
    private static BluetoothSwitch nextSwitch(Activity phone) {
        Intent intent;
        do {
            intent = shadowOf(phone).getNextStartedActivity();
        } while (!BluetoothSwitch.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(BluetoothSwitch.class, intent).setup().get();
    }

    /** The user at the BluetoothSwitch screens: turns Bluetooth on, answers the permission prompt. */
    private void answer(Activity phone, boolean allow) {
        BluetoothSwitch screen = nextSwitch(phone);
        // A screen started to switch the device on must first get the enable result, and the next
        // BluetoothSwitch is then the permission one; the adapter is enabled before the result
        // arrives so the link finds Bluetooth on when it handles it.
        if (screen.getIntent().getIntExtra(BluetoothSwitch.BLUETOOTH_SWITCH, -1) == BluetoothSwitch.BLUETOOTH_DEVICE_ON) {
            ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
            mAdapter.enable();
            shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            screen = nextSwitch(phone);
        }
        ShadowActivity.PermissionsRequest prompt = shadowOf(screen).getLastRequestedPermission();
        // The permission is granted in the app before the result is delivered, so a later
        // permission check agrees with the answer.
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        }
        screen.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling runs whatever the result handling posted to the main looper, such as the state
        // change the caller asserts next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, in real time as Central does, until {@code what} gives a result (not null, not false). */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        // Polls every 20 ms for up to 30 s of wall time.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T result = what.get();
            // A Boolean false keeps waiting, so a condition can be awaited as well as a value; an
            // empty list counts as a result, so the get(0) calls below rely on the socket lists
            // being null until they hold a socket.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        fail("timed out");
        return null;
    }

    @Test
    public void activatesThroughBluetoothSwitch() {
        Activity phone = GameStart.launch();
        BluetoothLowEnergy ble = start(phone, "alice", null);
        // Bluetooth is off: the phone is asked to turn it on, and nothing runs yet.
        assertEquals(DeviceState.ACTIVATING, ble.getDeviceState());
        assertFalse(ble.startScan());
        answer(phone, true);
        assertEquals(DeviceState.ACTIVATED, ble.getDeviceState());
        assertTrue(mAdapter.isEnabled());
    }

    @Test
    public void deniedPermissionInactivates() {
        Activity phone = GameStart.launch();
        BluetoothLowEnergy ble = start(phone, "alice", "alice fc");
        answer(phone, false);
        assertEquals(DeviceState.INACTIVATED, ble.getDeviceState());
        assertFalse(ble.startAdvertise());
    }

    /** Links my central to the peer's peripheral; the peer's team (null: none) is in its header. */
    private void link(String peerTeam) throws InterruptedException {
        Activity myPhone = GameStart.launch();
        Activity peerPhone = GameStart.launch();
        mMe = start(myPhone, "alice", "alice fc");
        BluetoothLowEnergy peer = start(peerPhone, "bob", peerTeam);
        // Both phones get this process's broadcasts, so the answers on mine activate both.
        answer(myPhone, true);
        assertEquals(DeviceState.ACTIVATED, peer.getDeviceState());

        assertTrue(peer.startAdvertise());
        // Idling runs the work advertising posted to the main looper; only then is the advertise
        // state ACTIVATED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Peripheral.AdvertiseState.ACTIVATED, peer.getAdvertiseState());
        AdvertiseData advertised = shadowOf(mAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(Collections.singletonList(ParcelUuid.fromString(SERVICE)), advertised.getServiceUuids());

        // The peer's phone comes in range; my scanner hears its advertisement.
        BluetoothDevice peerDevice = mAdapter.getRemoteDevice("0A:11:22:33:44:55");
        BleAir.place(peerDevice, peerPhone);
        shadowOf(mAdapter.getBluetoothLeScanner()).addScanResult(BleAir.hear(peerDevice, advertised));
        assertTrue(mMe.startScan());
        mToPeer = await(mMe::getDetectedSocketList).get(0);
        assertEquals("bob", mToPeer.getPeerInfo().getId());
        // A peer with no attribute yields a null map, not an empty one.
        assertEquals(peerTeam == null ? null : Collections.singletonMap("team", peerTeam),
                     mToPeer.getPeerInfo().getAttribute());

        assertTrue(mToPeer.connect());
        mFromMe = await(peer::getConnectionRequestedSocketList).get(0);
        assertEquals("alice", mFromMe.getPeerInfo().getId());
        assertEquals(Collections.singletonMap("team", "alice fc"), mFromMe.getPeerInfo().getAttribute());
        await(() -> mToPeer.getState() == State.ESTABLISHED);
        // Connected: no more probes of the peer.
        assertTrue(mMe.stopScan());
        // The peer accepts only after my side is ESTABLISHED, so a socket can become established
        // before accept is called.
        assertTrue(mFromMe.accept());
    }

    @Test
    public void linksCentralToPeerPeripheral() throws Exception {
        // The peer sets no attribute; mine keeps its team.
        link(null);
        // recv gives null until a message arrives, so await keeps polling; each message must come
        // back whole, byte for byte.
        assertTrue(mToPeer.send("kick-off".getBytes()));
        assertArrayEquals("kick-off".getBytes(), await(mFromMe::recv));
        assertTrue(mFromMe.send("goal".getBytes()));
        assertArrayEquals("goal".getBytes(), await(mToPeer::recv));
        // A notification carries the agreed MTU of 512 less its 3-byte header.
        assertFalse(mFromMe.send(new byte[510]));

        // Closing one end must bring both sockets to CLOSED; the peer's end follows later, hence
        // the wait.
        mToPeer.close();
        await(() -> mToPeer.getState() == State.CLOSED && mFromMe.getState() == State.CLOSED);
    }

    @Test
    public void readsLongPeerHeaderAndDestructEndsLink() throws Exception {
        // The peer's header fills the 512 bytes an attribute holds, one more than a read response
        // carries at the agreed MTU of 512: my central reads the last byte at an offset.
        link("x".repeat(471));
        // Destructing my link ends the connection for the peer too.
        mMe.destruct();
        assertEquals(State.CLOSED, mToPeer.getState());
        await(() -> mFromMe.getState() == State.CLOSED);
    }

    @Test
    public void bothEndsClosingAtOnceClose() throws Exception {
        link(null);
        // Both close at once: the radio, busy until both have asked, reports the end to my
        // central with the peer's reason while my close waits for it.
        synchronized (BleAir.class) {
            mFromMe.close();
            mToPeer.close();
            Thread.sleep(500);
        }
        await(() -> mToPeer.getState() == State.CLOSED && mFromMe.getState() == State.CLOSED);
    }
}
