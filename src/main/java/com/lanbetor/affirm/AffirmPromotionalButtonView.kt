package com.lanbetor.affirm

import android.content.Context
import android.widget.LinearLayout
import resources.LayoutRes

/**
 * Same pattern as the checkout button, with the promotional layout inflated into itself.
 */
class AffirmPromotionalButtonView(context: Context) : LinearLayout(context) {
    init {
        inflate(context, LayoutRes.affirm_promotional_button_view, this)
    }
}
