/*
 * Unit tests of NativeRecovery, which decides after each renderer loss whether the WebView may be
 * rebuilt, given the foreground state and the time in milliseconds.
 */
package ve.psuv.zamora;

import static org.junit.Assert.*;

import org.junit.Test;

public class NativeRecoveryTest {
    private final NativeRecovery recovery = new NativeRecovery();

    private boolean crashAt(long now) { recovery.rendererGone(); return recovery.takeRecovery(now); }

    /**
     * Crashes at 1000, 2000 and 3000 are each rebuilt, and a fourth at 60999 is refused and
     * blocked. At 61000, 60 s after the first crash, the same pending loss is rebuilt.
     */
    @Test public void threeRebuildsWithinSixtySecondsOfTheFirst() {
        recovery.resume();
        assertFalse(recovery.takeRecovery(0));
        assertTrue(crashAt(1_000) && crashAt(2_000) && crashAt(3_000));
        assertFalse(crashAt(60_999));
        assertTrue(recovery.blocked(60_999));
        assertTrue(recovery.takeRecovery(61_000));
        assertFalse(recovery.blocked(61_000));
    }

    @Test public void onlyInTheForeground() {
        recovery.rendererGone();
        assertFalse(recovery.takeRecovery(0));
        assertFalse(recovery.blocked(0));
        recovery.resume();
        assertTrue(recovery.takeRecovery(0));
        recovery.pause();
        assertFalse(crashAt(1));
    }

    /**
     * reset drops both the pending loss and the count; destroy refuses everything afterwards.
     */
    @Test public void resetClearsTheLimitAndDestroyStopsAll() {
        recovery.resume();
        assertTrue(crashAt(0) && crashAt(0) && crashAt(0));
        recovery.rendererGone();
        recovery.reset();
        assertFalse(recovery.takeRecovery(0));
        assertTrue(crashAt(0));
        recovery.destroy();
        assertTrue(recovery.destroyed());
        assertFalse(crashAt(0));
        assertFalse(recovery.blocked(0));
    }
}
