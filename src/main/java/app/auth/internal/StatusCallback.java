package app.auth.internal;

/**
 * Told when an auth call fails (UserAndStatusCallback joins it with UserCallback).
 */
public interface StatusCallback {
}
