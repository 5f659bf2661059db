// Stand-in for the screens of Affirm's Android SDK (checkout, promotion, prequalification): Affirm's web pages are not rebuilt, so the screen closes at once as cancelled.
package com.affirm.android;

import android.app.Activity;
import android.os.Bundle;

public class AffirmActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
