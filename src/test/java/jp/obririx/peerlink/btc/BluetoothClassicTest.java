/*
 * Exercises BluetoothClassic under Robolectric with one GameActivity and the default adapter
 * shared by every link in a test. Activation and discoverable mode are driven through answerSwitch
 * and scan-mode broadcasts. The session test has the guest discover the host at HOST through
 * discovery broadcasts, connect, trade frames, close and reconnect. The link's threads run in real
 * time, so await() alternates idling the main looper, which delivers the broadcasts those threads
 * cause, with short sleeps until a condition holds.
 */
package jp.obririx.peerlink.btc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.obririx.peerlink.btc.BluetoothClassic.ConnectionState;
import jp.obririx.peerlink.btc.BluetoothClassic.DeviceInfo;
import jp.obririx.peerlink.btc.BluetoothClassic.DeviceState;
import jp.obririx.peerlink.btc.BluetoothClassic.DiscoverableState;
import jp.obririx.peerlink.btc.BluetoothClassic.DiscoveryState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The test plays the user at the system's Bluetooth screens and the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
    /**
     * Control and data UUIDs go into every config; a device offering only DATA must not show up in
     * discovery.
     */
    private static final String CONTROL = "5f3c0001-8d2e-4b7a-9c1d-0a1b2c3d4e5f";
    private static final String DATA = "5f3c0002-8d2e-4b7a-9c1d-0a1b2c3d4e5f";
    /**
     * The local adapter's address in the session tests, so the guest discovers the very adapter
     * the host listens on.
     */
    private static final String HOST = "00:11:22:33:44:55";

    private GameActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Test
    public void activationWithAdapterOffGoesThroughBluetoothSwitch() {
        // The adapter starts off, so a new link goes to ACTIVATING and opens a BluetoothSwitch;
        // cancelling the enable request leaves it INACTIVATED.
        BluetoothClassic refused = new BluetoothClassic(config("a"), activity);
        assertEquals(DeviceState.ACTIVATING, refused.getDeviceState());
        answerSwitch(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
        assertEquals(DeviceState.INACTIVATED, refused.getDeviceState());
        refused.destruct();

        BluetoothClassic bc = new BluetoothClassic(config("a"), activity);
        // The adapter is turned on before RESULT_OK arrives, so the link finds Bluetooth on when
        // it handles the result.
        shadowOf(adapter).setEnabled(true);
        answerSwitch(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
        assertEquals(DeviceState.ACTIVATED, bc.getDeviceState());
        bc.destruct();
    }

    @Test
    public void discoverableModeActivatesOnScanModeBroadcastAndStops() {
        shadowOf(adapter).setEnabled(true);
        BluetoothClassic bc = new BluetoothClassic(config("host"), activity);
        // true only means the request was made; the outcome arrives later through the switch
        // screen and, when granted, through a scan-mode broadcast.
        assertTrue(bc.startDiscoverableMode());
        answerSwitch(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_CANCELED);
        assertEquals(DiscoverableState.INACTIVATED, bc.getDiscoverableState());

        assertTrue(bc.startDiscoverableMode());
        // Granted with no timeout: the system screen answers RESULT_FIRST_USER, then the scan mode changes.
        answerSwitch(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_FIRST_USER);
        // Granted is not yet active: the state waits at ACTIVATING for the scan-mode broadcast
        // below.
        assertEquals(DiscoverableState.ACTIVATING, bc.getDiscoverableState());
        // The adapter's mode is set before the broadcast so a read of getScanMode agrees with the
        // extras it carries.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        assertEquals(DiscoverableState.ACTIVATED, bc.getDiscoverableState());

        assertTrue(bc.stopDiscoverableMode());
        assertEquals(DiscoverableState.INACTIVATED, bc.getDiscoverableState());

        // Bluetooth switched off in the system settings: no listener can be made.
        shadowOf(adapter).setEnabled(false);
        assertFalse(bc.startDiscoverableMode());
        bc.destruct();
    }

    @Test
    public void discoveryListsPeerAndSessionCarriesFramesBothWays() throws Exception {
        // The host's adapter is on and already connectable and discoverable, so
        // startDiscoverableMode reaches ACTIVATED without a switch screen.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(HOST);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        BluetoothClassic host = new BluetoothClassic(config("ケン"), activity);
        assertTrue(host.startDiscoverableMode());
        assertEquals(DiscoverableState.ACTIVATED, host.getDiscoverableState());

        // The host listens on this adapter; a second device in range offers the data UUID only.
        BluetoothDevice dataOnly = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(dataOnly).setUuids(new ParcelUuid[] {ParcelUuid.fromString(DATA)});
        BluetoothClassic guest = new BluetoothClassic(config("guest"), activity);
        assertTrue(guest.startDiscovery());
        // The test plays the system's discovery: a started broadcast, one ACTION_NAME_CHANGED per
        // device, then cancel and finished.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : new BluetoothDevice[] {adapter.getRemoteDevice(HOST), dataOnly}) {
            broadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The list is read only after discovery reaches INACTIVATED, which can take real time
        // after the finished broadcast.
        await(() -> guest.getDiscoveryState() == DiscoveryState.INACTIVATED);
        List<DeviceInfo> found = guest.getDetectedDeviceInfoList();
        // Only the host is listed; dataOnly, offering just the data UUID, is left out.
        assertEquals(1, found.size());
        DeviceInfo hostInfo = found.get(0);
        // The id and team come from the host's config, so the guest learned them from the host.
        assertEquals("ケン", hostInfo.getId());
        assertEquals(Collections.singletonMap("team", "ケン-team"), hostInfo.getAttribute());
        assertEquals(ConnectionState.OPEN, guest.getConnectionState(hostInfo));

        assertTrue(guest.connect(hostInfo));
        DeviceInfo[] accepted = new DeviceInfo[1];
        // accept() gives null until a guest is waiting, so it is polled; the one-element array
        // carries its result out of the lambda.
        await(() -> (accepted[0] = host.accept()) != null);
        DeviceInfo guestInfo = accepted[0];
        assertEquals("guest", guestInfo.getId());
        await(() -> guest.getConnectionState(hostInfo) == ConnectionState.ESTABLISHED);
        assertEquals(ConnectionState.ESTABLISHED, host.getConnectionState(guestInfo));

        // Two sends in a row come back as two frames, 4 then 5 bytes, in order: recv returns one
        // whole frame per call.
        assertTrue(guest.send(hostInfo, "ping".getBytes()));
        assertTrue(guest.send(hostInfo, "pong!".getBytes()));
        assertTrue(host.send(guestInfo, "back".getBytes()));
        assertEquals("ping", new String(recv(host, guestInfo)));
        assertEquals("pong!", new String(recv(host, guestInfo)));
        assertEquals("back", new String(recv(guest, hostInfo)));

        // Closing returns the peer to OPEN, not CLOSED, so it can be connected again, while
        // sending on it fails.
        assertTrue(guest.close(hostInfo));
        assertEquals(ConnectionState.OPEN, guest.getConnectionState(hostInfo));
        assertFalse(guest.send(hostInfo, "late".getBytes()));

        // The host closes its end too; the guest connects again and is accepted.
        assertTrue(host.close(guestInfo));
        assertTrue(guest.connect(hostInfo));
        await(() -> host.accept() != null);
        await(() -> guest.getConnectionState(hostInfo) == ConnectionState.ESTABLISHED);
        assertTrue(guest.send(hostInfo, "again".getBytes()));
        assertEquals("again", new String(recv(host, guestInfo)));
        // destruct ends the host's session, leaving it CLOSED, and leaves the device state
        // UNSUPPORTED rather than INACTIVATED.
        host.destruct();
        assertEquals(ConnectionState.CLOSED, host.getConnectionState(guestInfo));
        assertEquals(DeviceState.UNSUPPORTED, host.getDeviceState());
        guest.destruct();
    }

    @Test
    public void attributesPastTheAdvertiseBufferFailTheAdvertiseWithoutKillingItsThread() throws Exception {
        // Exceptions escaping the link's threads are collected instead of printed; the previous
        // handler comes back in finally so later tests are unaffected.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setAddress(HOST);
            shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            BluetoothClassic.Config large = config("host");
            // Keys key0 to key99 take 10×4 + 90×5 = 490 characters and values value0 to value99
            // take 10×6 + 90×7 = 690, 1180 in all before the team attribute.
            for (int i = 0; i < 100; ++i) {
                large.setAttribute("key" + i, "value" + i);
            }
            BluetoothClassic host = new BluetoothClassic(large, activity);
            assertTrue(host.startDiscoverableMode());
            BluetoothClassic guest = new BluetoothClassic(config("guest"), activity);
            assertTrue(guest.startDiscovery());
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            broadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(HOST)));
            adapter.cancelDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            await(() -> guest.getDiscoveryState() == DiscoveryState.INACTIVATED);
            // With the advertise failed the guest finds nothing, and that result is null rather
            // than an empty list.
            assertNull(guest.getDetectedDeviceInfoList());
            host.destruct();
            guest.destruct();
            // An empty list shows that no thread, the advertising one included, ended on an
            // uncaught exception before this point.
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static BluetoothClassic.Config config(String id) {
        BluetoothClassic.Config config = new BluetoothClassic.Config();
        config.setServiceId("peerlink");
        config.setId(id);
        // Each link's team is its id plus -team, so a test can check the attribute a peer
        // received.
        config.setAttribute("team", id + "-team");
        config.setControlConnectionUuid(CONTROL);
        config.setDataConnectionUuid(DATA);
        return config;
    }

    /** Runs the BluetoothSwitch that BluetoothClassic started and answers the system screen it opens. */
    private void answerSwitch(String systemAction, int resultCode) {
        // Skips other started activities until BluetoothSwitch; if none was started,
        // getNextStartedActivity gives null and the loop throws NullPointerException.
        Intent request;
        do {
            request = shadowOf(activity).getNextStartedActivity();
        } while (!BluetoothSwitch.class.getName().equals(request.getComponent().getClassName()));
        BluetoothSwitch bluetoothSwitch = Robolectric.buildActivity(BluetoothSwitch.class, request).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(bluetoothSwitch).getNextStartedActivityForResult();
        assertEquals(systemAction, ask.intent.getAction());
        // The result goes straight to the switch screen, and idling runs what the screen posted in
        // reply before the caller asserts.
        shadowOf(bluetoothSwitch).receiveResult(ask.intent, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] recv(BluetoothClassic bc, DeviceInfo peer) throws InterruptedException {
        byte[][] got = new byte[1][];
        await(() -> (got[0] = bc.recv(peer)) != null);
        return got[0];
    }

    /** The link's threads run in real time; the main looper delivers the broadcasts they cause. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails after 15 s of wall time; the condition is tested first, so one that is already
        // true returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
