package app.auth.internal;

import com.google.android.gms.common.api.internal.BackgroundDetector;

/**
 * Keeps the signed-in user's token refreshed while the app is in the foreground. The
 * BackgroundStateCallback it registers with BackgroundDetector pauses the refresh when the app goes
 * to the background and restarts it when the app comes back.
 */
final class AuthController {
    private final TokenRefresher tokenRefresher;
    // Set while the app is in the background: the token refresh waits for the foreground.
    private volatile boolean inBackground;

    AuthController(TokenRefresher tokenRefresher) {
        this.tokenRefresher = tokenRefresher;
        // Registered at construction, so background changes reach this controller from the start.
        BackgroundDetector.getInstance().addListener(new BackgroundStateCallback(this));
    }

    /**
     * These static accessors let BackgroundStateCallback reach the private state from the same
     * package.
     */
    static void setInBackground(AuthController controller, boolean inBackground) {
        controller.inBackground = inBackground;
    }

    /** True when a refresh paused in the background is due again: the app is in the foreground. */
    static boolean shouldResumeRefresh(AuthController controller) {
        // Both must hold: the app is in the foreground, and a refresh was waiting when pause ran.
        return !controller.inBackground && controller.tokenRefresher.isPaused();
    }

    static TokenRefresher getTokenRefresher(AuthController controller) {
        return controller.tokenRefresher;
    }

    /** Stops the waiting refresh for as long as the app is in the background. */
    void pauseRefresh() {
        tokenRefresher.pause();
    }
}
