/* Stand-in for the native engine's pause and resume callbacks (AndroidUtil); see NativeCalls. */
package jp.obririx.stubs;

import jp.obririx.AndroidUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidUtil.class)
public class ShadowAndroidUtil {
    @Implementation
    protected static void OnPauseCallback() {
        NativeCalls.record("AndroidUtil.OnPauseCallback");
    }

    @Implementation
    protected static void OnResumeCallback() {
        NativeCalls.record("AndroidUtil.OnResumeCallback");
    }
}
