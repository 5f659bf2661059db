/*
 * Backs an inline picker component built from a spinner inside a wrapper layout. Each created view
 * gets its own adapter. The values prop replaces that adapter's contents by finding the spinner
 * again through the view. Every selection the spinner reports is sent to JS as an onMessageSend
 * event carrying the chosen string.
 */
package com.lanbetor.picker

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.lanbetor.R

/**
 * Each view has its own spinner and adapter; the values prop fills the adapter of the view it is
 * set on.
 */
class InlinePickerViewManager : SimpleViewManager<LinearLayout>() {
    override fun getName(): String = "RtgInlinePickerView"

    override fun createViewInstance(reactNativeContext: ThemedReactContext): LinearLayout {
        val spinnerWrapperLayout = SpinnerWrapperLayout(reactNativeContext)
        val spinner: Spinner? = spinnerWrapperLayout.findViewById(R.id.spinner)

        // The adapter starts empty and is filled by this view's values prop.
        val adapter = ArrayAdapter(reactNativeContext, R.layout.spinner_item, mutableListOf<String>())
        spinner?.adapter = adapter

        adapter.notifyDataSetChanged()
        spinner?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    itemView: View?,
                    position: Int,
                    id: Long,
                ) {
                    // A null item is sent as an empty message; the wrapper layout, not the
                    // spinner, is the event target, so the id matches the view React created.
                    fireToJS(adapter.getItem(position) ?: "", reactNativeContext, spinnerWrapperLayout)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        return spinnerWrapperLayout
    }

    fun fireToJS(
        message: String,
        reactNativeContext: ThemedReactContext,
        view: View,
    ) {
        val event =
            Arguments.createMap().apply {
                putString("message", message)
            }
        reactNativeContext
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onMessageSend", event)
    }

    /**
     * Registers onMessageSend under the same JS prop name so events from fireToJS reach the
     * component's handler.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.of<String, Any>(
            "onMessageSend",
            MapBuilder.of("registrationName", "onMessageSend"),
        )

    @ReactProp(name = "values")
    fun setValues(
        view: View,
        values: ReadableArray?,
    ) {
        // A null array keeps the current items; a non-string entry fails the cast.
        val items: ArrayList<*>? = values?.toArrayList()
        if (items != null) {
            val stringItems = ArrayList<String>()
            for (value in items) {
                stringItems.add(value as String)
            }
            @Suppress("UNCHECKED_CAST")
            val adapter = view.findViewById<Spinner>(R.id.spinner)?.adapter as? ArrayAdapter<String>
            adapter?.clear()
            adapter?.addAll(stringItems)
            adapter?.notifyDataSetChanged()
        }
    }
}
