package app.auth.internal;

/**
 * Told when the signed-in user or its token changes (UserAndStatusCallback joins it with
 * StatusCallback).
 */
public interface UserCallback {
}
