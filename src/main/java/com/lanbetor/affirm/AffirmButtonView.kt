package com.lanbetor.affirm

import android.content.Context
import android.widget.LinearLayout
import resources.LayoutRes

/**
 * Inflates its layout into itself on construction, so children can be found right after creation.
 */
class AffirmButtonView(context: Context) : LinearLayout(context) {
    init {
        inflate(context, LayoutRes.affirm_button_view, this)
    }
}
