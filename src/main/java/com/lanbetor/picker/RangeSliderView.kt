/*
 * Inflates the range slider layout into itself and acts as a ViewModelStoreOwner backed by a store
 * its creator supplies, so view models scoped to this view live in that store.
 */
package com.lanbetor.picker

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.lanbetor.R

class RangeSliderView(
    reactNativeContext: Context,
    viewModelStore: ViewModelStore,
) : LinearLayout(reactNativeContext),
    ViewModelStoreOwner {
    private val mViewModelStore = viewModelStore

    init {
        // Inflate the view from the given layout XML
        View.inflate(reactNativeContext, R.layout.range_slider_view, this)
    }

    override val viewModelStore: ViewModelStore
        get() = mViewModelStore
}
