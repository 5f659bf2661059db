package app.auth.internal;

final class BackgroundStateCallback implements com.google.android.gms.common.api.internal.BackgroundDetector.BackgroundStateChangeListener {
    private final AuthController owner;

    BackgroundStateCallback(AuthController authController) {
        this.owner = authController;
    }

    @Override
    public final void onBackgroundStateChanged(boolean background) {
        if (background) {
            AuthController.setPendingReauth(this.owner, true);
            this.owner.completeReauth();
            return;
        }
        AuthController.setPendingReauth(this.owner, false);
        // This reads the flag just set to false, so the cancel runs only if isPendingReauth
        // reports something other than that flag.
        if (AuthController.isPendingReauth(this.owner)) {
            AuthController.getTokenRefresher(this.owner).cancel();
        }
    }
}
