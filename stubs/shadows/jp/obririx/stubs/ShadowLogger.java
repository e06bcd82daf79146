/* Stand-in for the native engine's log output (Logger.PrintNative); see NativeCalls. */
package jp.obririx.stubs;

import jp.obririx.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Logger.class)
public class ShadowLogger {
    /**
     * Records level and message; the real method never runs.
     */
    @Implementation
    protected static void PrintNative(int level, String msg) {
        NativeCalls.record("Logger.PrintNative", level, msg);
    }

    @Resetter
    public static void reset() {
        NativeCalls.clear();
    }
}
