/* Stand-in for the native engine's web dialog callbacks (KWebDialog); see NativeCalls. */
package jp.obririx.stubs;

import jp.obririx.android.common.KWebDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KWebDialog.class)
public class ShadowKWebDialog extends org.robolectric.shadows.ShadowDialog {
    @Implementation
    protected static void callbackOnFinishNavigation() {
        NativeCalls.record("KWebDialog.callbackOnFinishNavigation");
    }

    @Implementation
    protected static void callbackOnClickingUrl(String s) {
        // Records the call and its string; the real method never runs.
        NativeCalls.record("KWebDialog.callbackOnClickingUrl", s);
    }
}
