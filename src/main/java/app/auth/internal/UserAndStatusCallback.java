/*
 * Joins the user and status callback contracts into one type without adding any methods.
 */
package app.auth.internal;

public interface UserAndStatusCallback
extends UserCallback,
StatusCallback {
}
