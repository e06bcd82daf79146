/*
 * Finds connected input devices that report joystick or gamepad sources and encodes them into one
 * comma-separated string. The string starts with the controller count and a fixed key count of 4.
 * Four fields follow for each controller: id, name, product id and vendor id. With no matching
 * device the result is just "0", with no key count.
 */
package jp.obririx.android.common;

import android.view.InputDevice;

import jp.obririx.Logger;

public class GameController {
    private static final String LOG_TAG = "GameController";

    private static void LogV( String callMethod, Object... params){
        Logger.v(LOG_TAG, String.format(callMethod,params));
    }

    /*
		<return value>
		"number of controllers,number of key,controller1 id,controller1 name,controller1 productId,controller1 vendorId,controller2 id,controller2 name,..."
		If controller is not found, return "0"
	*/
    static String getControllerInfo() {
        int numberOfController = 0;
        // Fixed value written into the result; it is not derived from the devices.
        final int numberOfKey = 4;
        final String delimiter = ",";
        int[] deviceIds = InputDevice.getDeviceIds();
        String controllerInfo = "";
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Joystick or Controller
            if (((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
                // ignore uinput-fpc
                if (!dev.getName().equals("uinput-fpc")) {
                    numberOfController++;
                    // Each entry begins with the delimiter, so it joins the count prefix with a
                    // single comma; for example, two pads give "2,4,5,Pad A,1,2,6,Pad B,3,4".
                    controllerInfo += delimiter + dev.getId() + delimiter + dev.getName() + delimiter + dev.getProductId()
                            + delimiter + dev.getVendorId();
                }
            }
        }

        if (numberOfController == 0) {
            return "0";
        }
        return String.valueOf(numberOfController) + delimiter + String.valueOf(numberOfKey) + controllerInfo;
    }
}
