package com.lanbetor.picker

import android.content.Context
import android.widget.LinearLayout
import com.lanbetor.R

/**
 * Wrapper that inflates the layout holding the spinner, which the manager finds by id.
 */
class SpinnerWrapperLayout(
    reactNativeContext: Context,
) : LinearLayout(reactNativeContext) {
    init {
        // Inflate the view from the given layout XML
        inflate(reactNativeContext, R.layout.spinner_wrapper_layout, this)
    }
}
