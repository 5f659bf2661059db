package com.lanbetor.picker

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.lanbetor.R

/**
 * Root layout that inflates the standalone picker layout into itself.
 */
class StandalonePickerView(reactNativeContext: Context) : LinearLayout(reactNativeContext) {
    init {
        // Inflate the view from the given layout XML
        View.inflate(reactNativeContext, R.layout.standalone_picker_view, this)
    }
}
