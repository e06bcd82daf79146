/*
 * Robolectric tests of Logger. The level methods pass a level number and a [tag]-prefixed message
 * to the native PrintNative stub. An error with a Throwable goes to logcat instead.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.stubs.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /** Other code (background threads of earlier tests too) may log meanwhile. */
    private static List<Object[]> mine() {
        List<Object[]> calls = new ArrayList<Object[]>();
        for (Object[] call : NativeCalls.of("Logger.PrintNative")) {
            // Filtering on the [LoggerTest] prefix keeps only this class's calls; the stub stores
            // the message as each call's second argument.
            if (((String) call[1]).startsWith("[LoggerTest]")) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Test
    public void levelsRunFromVerbose4ToError0WithTagPrefix() {
        Logger.v("LoggerTest", "v");
        Logger.d("LoggerTest", "d");
        Logger.i("LoggerTest", "i");
        Logger.w("LoggerTest", "w");
        Logger.e("LoggerTest", "e");

        List<Object[]> calls = mine();
        assertEquals(5, calls.size());
        String[] msgs = {"[LoggerTest]v", "[LoggerTest]d", "[LoggerTest]i", "[LoggerTest]w", "[LoggerTest]e"};
        for (int i = 0; i < 5; i++) {
            // Levels are numbered down from verbose 4 to error 0, so i = 2 expects level 2 with
            // [LoggerTest]i.
            assertArrayEquals(new Object[]{4 - i, msgs[i]}, calls.get(i));
        }
    }

    @Test
    public void errorWithThrowableGoesToLogcatNotNative() {
        Throwable boom = new IllegalStateException("boom");
        Logger.e("LoggerTest", "failed", boom);

        // With a Throwable nothing reaches the stub, and logcat gets the untagged message and the
        // same Throwable instance.
        assertTrue(mine().isEmpty());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("LoggerTest").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("failed", item.msg);
        assertSame(boom, item.throwable);
    }
}
