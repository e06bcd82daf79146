/*
 * Runs as a short-lived activity that performs one classic Bluetooth request read from its
 * launching intent: it turns the adapter on or makes the device discoverable through the system
 * dialogs. The request value doubles as the request code, so onActivityResult can route each
 * result to an enabled or disabled broadcast before finishing. Switching either feature off is
 * unsupported and finishes at once, as does an unknown value.
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import jp.obririx.Logger;

public class BluetoothSwitch extends Activity {

    private static final String TAG = "BluetoothSwitch";

    // Intent key
    public static final String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";
    // Switch states
    private static final int ERROR = -1;
    public static final int BLUETOOTH_DEVICE_ON = 0;
    public static final int BLUETOOTH_DEVICE_OFF = 1;
    public static final int BLUETOOTH_DISCOVERABLE_MODE_ON = 2;
    public static final int BLUETOOTH_DISCOVERABLE_MODE_OFF = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives -1 (ERROR), which falls through to the invalid-request branch.
        final int request = intent.getIntExtra(BLUETOOTH_SWITCH, ERROR);

        if (request == BLUETOOTH_DEVICE_ON) {
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothIntent, request);
        } else if (request == BLUETOOTH_DEVICE_OFF) {
            Logger.e(TAG, "Unsupported.");
            finish();
        } else if (request == BLUETOOTH_DISCOVERABLE_MODE_ON) {
            Intent scanIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // A duration of 0 is passed to the system discoverable request, which on the platform
            // asks for no timeout.
            scanIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivityForResult(scanIntent, request);
        } else if (request == BLUETOOTH_DISCOVERABLE_MODE_OFF) {
            Logger.e(TAG, "Unsupported.");
            finish();
        } else {
            Logger.e(TAG, "Invalid request.");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent broadcast;
        // Codes other than the two started here are ignored, and the activity is left open.
        switch (requestCode) {
            case BLUETOOTH_DEVICE_ON:
                // Any result other than RESULT_OK, including a cancelled dialog, is reported as
                // disabled.
                if (resultCode == RESULT_OK) {
                    broadcast = new Intent("JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_ENABLED");
                } else {
                    broadcast = new Intent("JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_DISABLED");
                }
                sendBroadcast(broadcast);
                finish();
                break;
            case BLUETOOTH_DISCOVERABLE_MODE_ON:
                // Unlike the enable case, success here is judged only by the result not being
                // RESULT_CANCELED.
                if (resultCode != RESULT_CANCELED) {
                    broadcast = new Intent("JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_ENABLED");
                } else {
                    broadcast = new Intent("JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_DISABLED");
                }
                sendBroadcast(broadcast);
                finish();
                break;
        }
    }
}
