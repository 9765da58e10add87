/*
 * Caps renderer recoveries at three per minute, timed from the first granted attempt.
 */
package ve.psuv.zamora;

/**
 * Small state machine for Android WebView renderer failures. It limits process
 * recreation attempts and only performs recovery while the Activity is visible.
 */
final class NativeRecovery {
    private static final int MAX_ATTEMPTS = 3;
    private static final long WINDOW_MS = 60_000L;
    private boolean foreground;
    private boolean pending;
    private boolean destroyed;
    private int attempts;
    private long firstAttempt = -1L;

    /**
     * Renderer crashes recorded while in the background wait here until the activity is resumed.
     */
    void resume() { foreground = true; }
    void pause() { foreground = false; }
    void rendererGone() { if (!destroyed) pending = true; }
    void destroy() { destroyed = true; pending = false; }
    boolean destroyed() { return destroyed; }

    private void age(long now) {
        // The count clears once a minute has passed since the first attempt; e.g. a first attempt
        // at 10,000 ms clears at 70,000.
        if (firstAttempt >= 0 && now - firstAttempt >= WINDOW_MS) {
            attempts = 0;
            firstAttempt = -1L;
        }
    }

    boolean takeRecovery(long now) {
        age(now);
        if (destroyed || !foreground || !pending || attempts >= MAX_ATTEMPTS) return false;
        if (firstAttempt < 0) firstAttempt = now;
        attempts++;
        pending = false;
        return true;
    }

    boolean blocked(long now) {
        age(now);
        // True only when a pending crash is refused because of the attempt limit.
        return !destroyed && foreground && pending && attempts >= MAX_ATTEMPTS;
    }

    /**
     * Clears the limit and any pending crash, so the next createMainWebView starts fresh.
     */
    void reset() { attempts = 0; firstAttempt = -1L; pending = false; }
}
