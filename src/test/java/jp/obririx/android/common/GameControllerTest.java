/*
 * Checks GameController.getControllerInfo's flat comma-separated string. Only game pads and
 * joysticks are counted, and a joystick named uinput-fpc is left out. The expected string is the
 * count, then 4, then for each device its id, name, product id and vendor id.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {

    /**
     * Every device has product id 1 and vendor id 2, which appear as "1,2" after each name.
     */
    private static InputDevice device(int id, String name, int sources) {
        return InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(sources)
                .setProductId(1).setVendorId(2).build();
    }

    @Test
    public void listsOnlyGamePadsAndJoysticks() {
        // With no matching device the result is just "0".
        assertEquals("0", GameController.getControllerInfo());

        ShadowInputManager input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        input.addInputDevice(device(5, "Pad", InputDevice.SOURCE_GAMEPAD));
        input.addInputDevice(device(6, "uinput-fpc", InputDevice.SOURCE_JOYSTICK));
        input.addInputDevice(device(7, "Keys", InputDevice.SOURCE_KEYBOARD));
        input.addInputDevice(device(8, "Stick", InputDevice.SOURCE_JOYSTICK));
        // Id 7 is a keyboard and id 6 is named uinput-fpc, so both are dropped; 5 and 8 remain.
        assertEquals("2,4,5,Pad,1,2,8,Stick,1,2", GameController.getControllerInfo());
    }
}
