package com.lanbetor.picker

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.lanbetor.R

/**
 * Root layout that inflates the generic picker layout into itself, so its children are found from
 * this view.
 */
class GenericPickerView(reactNativeContext: Context) : LinearLayout(reactNativeContext) {
    init {
        // Inflate the view from the given layout XML
        View.inflate(reactNativeContext, R.layout.generic_picker_view, this)
    }
}
