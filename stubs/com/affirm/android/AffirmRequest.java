// Stand-in for Affirm's Android SDK request handle (com.affirm.android.AffirmRequest): only create() is called.
package com.affirm.android;

public interface AffirmRequest {
    void create();
}
