/*
 * Sets up BLE on an Activity: it checks for BLE support, then drives switching Bluetooth on and
 * asking for permission through the BluetoothSwitch activity, and learns each outcome from
 * broadcasts handled by its Receiver. The path runs INACTIVATED, enableBluetooth, ACTIVATING, an
 * enabled broadcast, requestPermission, and a granted broadcast that builds Peripheral and Central
 * from Config and sets ACTIVATED. mDeviceState is shared by the constructor, the Receiver and
 * every public method, which forwards to Peripheral or Central only in ACTIVATED. destruct must be
 * called to unregister the receiver and release both components.
 */
package jp.obririx.peerlink.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

public class BluetoothLowEnergy {
	/**
	 * Action names matched by Receiver.onReceive to move mDeviceState.
	 */
	static final String BLUETOOTH_DEVICE_DISABLED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_DISABLED";
	static final String BLUETOOTH_DEVICE_ENABLED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_ENABLED";
	static final String PERMISSION_DENIED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_DENIED";
	static final String PERMISSION_GRANTED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_GRANTED";

	private static final String TAG = "BluetoothLowEnergy";
	
	/**
	 * UNSUPPORTED when BLE is missing or after destruct; ACTIVATED only once permission was
	 * granted and both Peripheral and Central were built.
	 */
	public enum DeviceState {
		UNSUPPORTED,
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED,
	}

	// Member variables.
	private Peripheral mPeripheral = null;
	private Central mCentral = null;
	private Receiver mReceiver = null;
	private DeviceState mDeviceState = DeviceState.UNSUPPORTED;
	private BluetoothManager mBluetoothManager = null;
	private Config mConfig = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private Activity mActivity = null;

	public BluetoothLowEnergy(Config config, Activity activity) throws IllegalArgumentException {
		mConfig = config;
		mActivity = activity;
		
		// Config.isValid requires all seven strings to be non-empty; attributes may be absent.
		if (!mConfig.isValid() || mActivity == null) {
			Logger.e(TAG, "Invalid argument.");
			throw new IllegalArgumentException("Invalid argument.");
		}

		// Without BLE support no receiver is registered and nothing else is set up, so the object
		// stays UNSUPPORTED and every operation refuses.
		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mDeviceState = DeviceState.UNSUPPORTED;
			return;
		}

		mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			mDeviceState = DeviceState.UNSUPPORTED;
			return;
		}
		
		// The receiver is registered before either BluetoothSwitch activity is started, so the
		// result broadcasts find a listener.
		mReceiver = new Receiver();

        mBluetoothAdapter = mBluetoothManager.getAdapter();
		// A missing or switched-off adapter starts the two-step path (switch on, then permission);
		// an enabled one goes straight to the permission request.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			mDeviceState = DeviceState.INACTIVATED;
	        enableBluetooth();
		}
		else {
			mDeviceState = DeviceState.ACTIVATING;
        	requestPermission();
		}
	}

	public void destruct() {
		// Unregistering the receiver first keeps a late permission broadcast from rebuilding
		// Peripheral or Central during teardown; the final UNSUPPORTED makes every later call
		// refuse.
		if(mReceiver != null) {
			mReceiver.destruct();

			mReceiver = null;
		}
		if(mPeripheral != null) {
			mPeripheral.destruct();

			mPeripheral = null;
		}
		if(mCentral != null) {
			mCentral.destruct();

			mCentral = null;
		}

		mDeviceState = DeviceState.UNSUPPORTED;
	}

	public DeviceState getDeviceState() {
		return mDeviceState;
	}

	public boolean startAdvertise() {
		// Each public operation below forwards only when ACTIVATED and its component exists;
		// otherwise it returns false, null or INACTIVATED, so callers must handle those values
		// until the granted broadcast has arrived.
		if (mDeviceState != DeviceState.ACTIVATED || mPeripheral == null) {
			return false;
		}

		return mPeripheral.startAdvertise();
	}
	
	public boolean stopAdvertise() {
		if (mDeviceState != DeviceState.ACTIVATED || mPeripheral == null) {
			return false;
		}

		return mPeripheral.stopAdvertise();
	}
	
	public Peripheral.AdvertiseState getAdvertiseState() {
		if (mDeviceState != DeviceState.ACTIVATED || mPeripheral == null) {
			return Peripheral.AdvertiseState.INACTIVATED;
		}

		return mPeripheral.getAdvertiseState();
	}
	
	public boolean startScan() {
		if (mDeviceState != DeviceState.ACTIVATED || mCentral == null) {
			return false;
		}

		return mCentral.startScan();
	}
	
	public boolean stopScan() {
		if (mDeviceState != DeviceState.ACTIVATED || mCentral == null) {
			return false;
		}

		return mCentral.stopScan();
	}
	
	public Central.ScanState getScanState() {
		if (mDeviceState != DeviceState.ACTIVATED || mCentral == null) {
			return Central.ScanState.INACTIVATED;
		}

		return mCentral.getScanState();
	}
	
	public List<BluetoothLowEnergySocket> getConnectionRequestedSocketList() {
		if (mDeviceState != DeviceState.ACTIVATED || mPeripheral == null) {
			return null;
		}

		return mPeripheral.getConnectionRequestedSocketList();
	}
	
	public List<BluetoothLowEnergySocket> getDetectedSocketList() {
		if (mDeviceState != DeviceState.ACTIVATED || mCentral == null) {
			return null;
		}

		return mCentral.getDetectedSocketList();
	}

	//
	// Private methods.
	//
	
	private boolean initPeripheral() {
		// Copies every Config value into a Peripheral.Config and builds the Peripheral; any
		// exception, including one from the constructor, is printed and reported as false with
		// mPeripheral left unassigned.
		try {
			Peripheral.Config config = new Peripheral.Config();
			
			config.setServiceId(mConfig.getServiceId());
			config.setId(mConfig.getId());
			
			// Attributes are optional: without them, none is advertised.
			if (mConfig.getAttribute() != null) {
				for (Map.Entry<String, String> entry : mConfig.getAttribute().entrySet()) {
					config.setAttribute(entry.getKey(), entry.getValue());
				}
			}
		
			config.setServiceUuid(mConfig.getServiceUuid());
			config.setPeripheralAdvertisementUuid(mConfig.getPeripheralAdvertisementUuid());
			config.setCentralAdvertisementUuid(mConfig.getCentralAdvertisementUuid());
			config.setUplinkUuid(mConfig.getUplinkUuid());
			config.setDownlinkUuid(mConfig.getDownlinkUuid());

			mPeripheral = new Peripheral(config, mActivity);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	private boolean initCentral() {
		// Same steps as initPeripheral, building the Central from the same values.
		try {
			Central.Config config = new Central.Config();
			
			config.setServiceId(mConfig.getServiceId());
			config.setId(mConfig.getId());
			
			// Attributes are optional: without them, none is advertised.
			if (mConfig.getAttribute() != null) {
				for (Map.Entry<String, String> entry : mConfig.getAttribute().entrySet()) {
					config.setAttribute(entry.getKey(), entry.getValue());
				}
			}
		
			config.setServiceUuid(mConfig.getServiceUuid());
			config.setPeripheralAdvertisementUuid(mConfig.getPeripheralAdvertisementUuid());
			config.setCentralAdvertisementUuid(mConfig.getCentralAdvertisementUuid());
			config.setUplinkUuid(mConfig.getUplinkUuid());
			config.setDownlinkUuid(mConfig.getDownlinkUuid());

			mCentral = new Central(config, mActivity);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 *	Enable bluetooth.
	 */
	private void enableBluetooth() {
		// Acts only from INACTIVATED.
		if (mDeviceState != DeviceState.INACTIVATED) {
			return;
		}

		// 0: turn the bluetooth device on.
		Intent intent = new Intent(mActivity, BluetoothSwitch.class);
		intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
		mActivity.startActivity(intent);
		
		// The state moves to ACTIVATING as soon as the activity is started, without waiting for
		// its result, so a later enabled broadcast passes the ACTIVATING check in
		// requestPermission.
		mDeviceState = DeviceState.ACTIVATING;
	}

	/**
	 *	Request permission.
	 */
	private void requestPermission() {
		// Acts only in ACTIVATING, so once a disabled or denied broadcast has set INACTIVATED, an
		// enabled broadcast does not ask for permission again.
		if (mDeviceState != DeviceState.ACTIVATING) {
			return;
		}

		// 2: request permission.
		Intent intent = new Intent(mActivity, BluetoothSwitch.class);
		intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.REQUEST_PERMISSIONS);
		mActivity.startActivity(intent);
	}
	

	// Confirm when bluetooth device was enabled.
	private class Receiver extends BroadcastReceiver {
		/**
		 * Guards destruct so unregisterReceiver, which throws when the receiver is not registered,
		 * runs at most once even when finalize calls destruct again.
		 */
		private boolean mRegistered = false;

		public Receiver() {
			IntentFilter intent_filter = new IntentFilter();

			intent_filter.addAction(BLUETOOTH_DEVICE_ENABLED);
			intent_filter.addAction(BLUETOOTH_DEVICE_DISABLED);
			intent_filter.addAction(PERMISSION_GRANTED);
			intent_filter.addAction(PERMISSION_DENIED);

			mActivity.registerReceiver(this, intent_filter);

			mRegistered = true;
		}

		public void destruct() {
			if(mRegistered) {
				mRegistered = false;

				mActivity.unregisterReceiver(this);
			}
		}

		@Override
		protected void finalize() {
			destruct();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action sets mDeviceState directly, except the enabled one, which advances by
			// requesting permission.
			String	action = intent.getAction();

			// Bluetooth Device enabled.
			if (action.equals(BLUETOOTH_DEVICE_ENABLED)) {
				Logger.d(TAG, "Bluetooth device enabled.");

				requestPermission();
			}
			// Bluetooth Device disabled.
			else if (action.equals(BLUETOOTH_DEVICE_DISABLED)) {
				Logger.d(TAG, "Bluetooth device disabled.");

				mDeviceState = DeviceState.INACTIVATED;
			}
			// Permission granted.
			else if (action.equals(PERMISSION_GRANTED)) {
				Logger.d(TAG, "Permission granted.");

				// Initialize peripheral && central.
				if (initPeripheral() != true || initCentral() != true) {
					Logger.e(TAG, "Failed to initialization.");

					mDeviceState = DeviceState.INACTIVATED;
				}
				else {
					mDeviceState = DeviceState.ACTIVATED;
				}
			}
			// Permission denied.
			else if (action.equals(PERMISSION_DENIED)) {
				Logger.d(TAG, "Permission denied.");

				mDeviceState = DeviceState.INACTIVATED;
			}
		}
	}

	/**
	 *	Bluetooth low energy config.
	 */
	public static class Config {
		/**
		 * Plain holder whose values are copied into Peripheral.Config and Central.Config; the
		 * outer class reads its private isValid in the constructor.
		 */
		private String mServiceId = null;
		private String mId = null;
		private Map mAttribute = null;
		private String mServiceUuid = null;
		private String mPeripheralAdvertisementUuid = null;
		private String mCentralAdvertisementUuid = null;
		private String mUplinkUuid = null;
		private String mDownlinkUuid = null;

		public void setServiceId(String serviceId) {
			mServiceId = serviceId;
		}

		public String getServiceId() {
			return mServiceId;
		}

		public void setId(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		public void setAttribute(String key, String value) {
			// The map is created on the first call; a repeated key replaces the earlier value.
			if (mAttribute == null) {
				mAttribute = new HashMap();
			}
			
			mAttribute.put(key, value);
		}

		public Map<String, String> getAttribute() {
			return mAttribute;
		}

		public void setServiceUuid(String service_uuid) {
			mServiceUuid = service_uuid;
		}

		public String getServiceUuid() {
			return mServiceUuid;
		}

		public void setPeripheralAdvertisementUuid(String peripheral_advertisement_uuid) {
			mPeripheralAdvertisementUuid = peripheral_advertisement_uuid;
		}

		public String getPeripheralAdvertisementUuid() {
			return mPeripheralAdvertisementUuid;
		}

		public void setCentralAdvertisementUuid(String central_advertisement_uuid) {
			mCentralAdvertisementUuid = central_advertisement_uuid;
		}

		public String getCentralAdvertisementUuid() {
			return mCentralAdvertisementUuid;
		}

		public void setUplinkUuid(String uplink_uuid) {
			mUplinkUuid = uplink_uuid;
		}

		public String getUplinkUuid() {
			return mUplinkUuid;
		}

		public void setDownlinkUuid(String downlink_uuid) {
			mDownlinkUuid = downlink_uuid;
		}

		public String getDownlinkUuid() {
			return mDownlinkUuid;
		}

		private boolean isValid() {
			if(mServiceId == null || mServiceId.isEmpty() || mId == null || mId.isEmpty() || mServiceUuid == null || mServiceUuid.isEmpty() || mPeripheralAdvertisementUuid == null || mPeripheralAdvertisementUuid.isEmpty() || mCentralAdvertisementUuid == null || mCentralAdvertisementUuid.isEmpty() || mUplinkUuid == null || mUplinkUuid.isEmpty() || mDownlinkUuid == null || mDownlinkUuid.isEmpty()) {
				return false;
			}
			return true;
		}
	}
}
