/*
 * A layout view whose content is inflated from the paypal_button resource when it is built.
 */
package com.lanbetor.paypal

import com.lanbetor.R

import android.content.Context
import android.view.View
import android.widget.LinearLayout

class PaypalButtonView(reactNativeContext: Context) : LinearLayout(reactNativeContext) {

    init {
        // Passing this as root adds the inflated views as children of this layout.
        View.inflate(reactNativeContext, R.layout.paypal_button, this)
    }
}
