// Stand-in for Affirm's Android SDK promotion callback (com.affirm.android.PromotionCallback).
package com.affirm.android;

import android.text.SpannableString;

import com.affirm.android.exception.AffirmException;

public interface PromotionCallback {
    void onSuccess(SpannableString spannableString, boolean showPrequal);

    void onFailure(AffirmException exception);
}
