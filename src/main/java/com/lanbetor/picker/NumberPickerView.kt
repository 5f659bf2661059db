package com.lanbetor.picker

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.lanbetor.R

/**
 * Root layout that inflates the number picker layout into itself.
 */
class NumberPickerView(
    reactNativeContext: Context,
) : LinearLayout(reactNativeContext) {
    init {
        // Inflate the view from the given layout XML
        View.inflate(reactNativeContext, R.layout.number_picker_view, this)
    }
}
