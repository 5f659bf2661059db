package app.auth.internal;

/**
 * Told when the signed-in user or its token changes (CombinedUserInfo joins it with StatusCallback).
 */
public interface UserCallback {
}
