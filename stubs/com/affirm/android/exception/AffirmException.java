// Stand-in for Affirm's Android SDK exception (com.affirm.android.exception.AffirmException).
package com.affirm.android.exception;

public class AffirmException extends Exception {
    public AffirmException(String message) {
        super(message);
    }
}
