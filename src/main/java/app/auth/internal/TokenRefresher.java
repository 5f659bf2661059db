package app.auth.internal;

import android.os.Handler;

/**
 * Runs the token refresh on a handler once its delay has passed; AuthController pauses it while the
 * app is in the background.
 */
final class TokenRefresher {
    private final Handler handler;
    private final Runnable tick;
    private final long delayMillis;
    private boolean scheduled;
    private boolean paused;

    TokenRefresher(Handler handler, Runnable refresh, long delayMillis) {
        this.handler = handler;
        this.delayMillis = delayMillis;
        // scheduled is cleared before the refresh runs, so a pause during or after it records no
        // pending wait.
        this.tick = () -> {
            scheduled = false;
            refresh.run();
        };
    }

    /** Cancels the current wait and starts a new one of the full delay; this also ends a pause. */
    void restart() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delayMillis);
        scheduled = true;
        paused = false;
    }

    /** Drops the waiting refresh, remembering whether there was one to restart. */
    void pause() {
        handler.removeCallbacks(tick);
        // paused is true only if a wait was pending when pause ran.
        paused = scheduled;
        scheduled = false;
    }

    boolean isPaused() {
        return paused;
    }
}
