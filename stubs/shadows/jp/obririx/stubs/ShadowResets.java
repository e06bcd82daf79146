/*
 * Part of the stand-ins in this folder: Robolectric resets only its own shadows between tests, so
 * this plug-in (named in META-INF/services) runs the resetters of ours, as each test's app starts.
 */
package jp.obririx.stubs;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

public class ShadowResets implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowLogger.reset();
        ShadowDownloadService.reset();
        ShadowBleGattServer.reset();
        ShadowRfcommServerSocket.reset();
        // The Play services stand-in's signed-in account: each test's device starts with none.
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "sSignedInAccount", null);
    }
}
