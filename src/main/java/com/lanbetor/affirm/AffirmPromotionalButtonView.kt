/*
 * A horizontal layout that inflates the Affirm promotional button resource into itself when it is
 * constructed.
 */
package com.lanbetor.affirm

import android.content.Context
import android.widget.LinearLayout
import com.lanbetor.R

class AffirmPromotionalButtonView(context: Context) : LinearLayout(context) {
    init {
        inflate(context, R.layout.affirm_promotional_button_view, this)
    }
}
