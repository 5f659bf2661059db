package app.auth.internal;

/**
 * Forwards BackgroundDetector changes to its AuthController. Going to the background pauses the
 * refresh, and coming back may restart it.
 */
final class BackgroundStateCallback implements com.google.android.gms.common.api.internal.BackgroundDetector.BackgroundStateChangeListener {
    private final AuthController owner;

    BackgroundStateCallback(AuthController authController) {
        this.owner = authController;
    }

    @Override
    public final void onBackgroundStateChanged(boolean background) {
        if (background) {
            // The flag is set first, then the pause records whether a refresh was waiting.
            AuthController.setInBackground(this.owner, true);
            this.owner.pauseRefresh();
            return;
        }
        AuthController.setInBackground(this.owner, false);
        // The flag was just cleared, so the refresh restarts only if one was paused in the
        // background.
        if (AuthController.shouldResumeRefresh(this.owner)) {
            AuthController.getTokenRefresher(this.owner).restart();
        }
    }
}
