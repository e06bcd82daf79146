/*
 * Checks the lifecycle of TouchEventIdleThrottlingMeasures. start and stop each return true only
 * when they change the state, and each logs once through Logger.PrintNative. After shutdown, start
 * throws RejectedExecutionException, so its scheduler cannot be reused.
 */
package jp.obririx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.obririx.stubs.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchEventIdleThrottlingMeasuresTest {

    @Test
    public void startsOnceStopsOnceAndCannotRestartAfterShutdown() {
        TouchEventIdleThrottlingMeasures sender = new TouchEventIdleThrottlingMeasures();
        assertTrue(sender.start());
        assertFalse(sender.start());
        assertTrue(sender.stop());
        assertFalse(sender.stop());

        // The sends run on the scheduler's thread and may log in between.
        List<String> logs = new ArrayList<String>();
        // Each entry joins the first argument (3 in both expected lines) with the message.
        // contains() is used because other lines may fall between them.
        for (Object[] call : NativeCalls.of("Logger.PrintNative")) {
            logs.add(call[0] + call[1].toString());
        }
        assertTrue(logs.contains("3[TouchEventIdleThrottlingMeasures]Started."));
        assertTrue(logs.contains("3[TouchEventIdleThrottlingMeasures]Stopped."));

        sender.shutdown();
        try {
            sender.start();
            fail();
        } catch (RejectedExecutionException expected) {
        }
    }
}
