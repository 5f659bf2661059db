package app.auth.internal;

/**
 * Told when an auth call fails (CombinedUserInfo joins it with UserCallback).
 */
public interface StatusCallback {
}
