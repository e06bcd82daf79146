/*
 * Runs as a short-lived activity that carries out one Bluetooth request read from its launching
 * intent, reports the outcome as a broadcast, and then finishes. The request value chooses the
 * action and is reused as the request code for the system enable dialog or the location permission
 * prompt, so the matching callback can tell which result arrived. Turning Bluetooth off is not
 * supported, and an unknown value is logged; both cases finish at once.
 */
package jp.obririx.peerlink.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.obririx.Logger;

public class BluetoothSwitch extends Activity {

    private static final String TAG = "BluetoothSwitch";

    // Intent key
    public static final String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";
    // Request values
    private static final int ERROR = -1;
    public static final int BLUETOOTH_DEVICE_ON = 0;
    public static final int BLUETOOTH_DEVICE_OFF = 1;
    /**
     * Also passed as the permission request code that onRequestPermissionsResult checks.
     */
    public static final int REQUEST_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // If the extra is missing, the value is -1 (ERROR), which matches no branch and reaches
        // the invalid-request path.
        final int request = intent.getIntExtra(BLUETOOTH_SWITCH, ERROR);

        if (request == BLUETOOTH_DEVICE_ON) {
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The activity stays open until onActivityResult, which sends the broadcast and
            // finishes.
            startActivityForResult(bluetoothIntent, request);
        } else if (request == BLUETOOTH_DEVICE_OFF) {
            Logger.e(TAG, "Unsupported.");
            finish();
        } else if (request == REQUEST_PERMISSIONS) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // Finishing is left to onRequestPermissionsResult, so the activity waits for the
                // user's answer.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
            } else {
                // When the permission is already held, the same granted broadcast is sent as the
                // callback would send, so listeners see one outcome either way.
                Intent permissionIntent = new Intent("JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_GRANTED");
                sendBroadcast(permissionIntent);
                finish();
            }
        } else {
            Logger.e(TAG, "Invalid request.");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent broadcast;
        // Only BLUETOOTH_DEVICE_ON is started for a result here; any other code is ignored and
        // does not finish.
        switch (requestCode) {
            case BLUETOOTH_DEVICE_ON:
                // Any result other than RESULT_OK, including a cancelled dialog, is reported as
                // disabled.
                if (resultCode == RESULT_OK) {
                    broadcast = new Intent("JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_ENABLED");
                } else {
                    broadcast = new Intent("JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_DISABLED");
                }
                sendBroadcast(broadcast);
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // An empty grantResults, as when the prompt is interrupted, is reported as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent broadcast = new Intent("JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_GRANTED");
                    sendBroadcast(broadcast);
                    finish();
                } else {
                    Intent broadcast = new Intent("JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_DENIED");
                    sendBroadcast(broadcast);
                    finish();
                }
                return;
            }
        }
    }
}
