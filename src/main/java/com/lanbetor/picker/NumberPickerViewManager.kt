/*
 * Backs a number picker component whose view shows a chosen value in a text field. It opens a
 * dialog list on tap or when the openPickerAction prop is true. The values prop fills a weak
 * per-view map that launchAlert reads when building the list. A choice writes the text, sends an
 * onResult event to JS and closes the dialog. The defaultValue prop only sets the text, and with
 * no prompt the text is the bare value.
 */
package com.lanbetor.picker

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.lanbetor.R
import java.util.WeakHashMap

/**
 * Values are kept per view and the text is looked up from each view; the selection is shared by
 * every view this manager creates.
 */
class NumberPickerViewManager : SimpleViewManager<LinearLayout>() {
    /**
     * Weak keys drop a view's list once the view is garbage collected.
     */
    private val mValues = WeakHashMap<View, List<String>>()
    private var mSelectedState = ""

    override fun getName(): String = "NumberPickerView"

    override fun createViewInstance(reactNativeContext: ThemedReactContext): LinearLayout {
        val numberPickerView =
            NumberPickerView(
                reactNativeContext,
            )

        numberPickerView.setOnClickListener {
            launchAlert(reactNativeContext, numberPickerView)
        }

        return numberPickerView
    }

    private fun fireToJS(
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
            .receiveEvent(view.id, "onResult", event)
    }

    private fun launchAlert(
        reactNativeContext: ThemedReactContext,
        view: View,
    ) {

        // With no current activity the inflater is null and no dialog is shown.
        val inflater: LayoutInflater? = reactNativeContext.currentActivity?.layoutInflater
        val numberText = view.findViewById<TextView>(R.id.number_picker_text)

        inflater?.let { layoutInflater ->
            val body = layoutInflater.inflate(R.layout.picker_dialog, null)
            val listView = body.findViewById<ListView>(R.id.picker_list)
            val titleView = body.findViewById<TextView>(R.id.dialog_title)

            titleView.text = reactNativeContext.getText(R.string.number_picker_title)

            // The list is captured at open, so a later values prop leaves an open dialog
            // unchanged, and positions index into this list.
            val values = mValues[view].orEmpty()
            val listAdapter = ArrayAdapter(reactNativeContext, R.layout.picker_list_item, values)
            listView.adapter = listAdapter

            val alertDialog: AlertDialog =
                AlertDialog
                    .Builder(reactNativeContext.currentActivity)
                    .setView(body).create()

            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            listView.setOnItemClickListener { _, _, position, _ ->

                // A blank entry clears the field instead of showing the value
                if (values[position].isBlank()) {
                    numberText?.text = ""
                    numberText?.clearFocus()
                } else {
                    numberText?.text = values[position]
                }

                // The event is sent for blank entries too and carries the blank string, so JS is
                // told the field was cleared.
                fireToJS(values[position], reactNativeContext, view)

                alertDialog.dismiss()
            }

            alertDialog.show()
        }
    }

    /**
     * Registers onResult under the same JS prop name so fireToJS events reach the component's
     * handler.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.of<String, Any>(
            "onResult",
            MapBuilder.of("registrationName", "onResult"),
        )

    @ReactProp(name = "defaultValue")
    fun setDefaultValue(
        view: View,
        default: String?,
    ) {
        val numberText = view.findViewById<TextView>(R.id.number_picker_text)

        // An empty or removed default is ignored and keeps the displayed text.
        if (!default.isNullOrEmpty()) {
            mSelectedState = default
            numberText?.text = default
        }
    }

    @ReactProp(name = "openPickerAction")
    fun setOpenPickerAction(
        view: View,
        isOpenPickerListAction: Boolean,
    ) {
        // Only a true value opens the dialog, and only when the view's context is a
        // ThemedReactContext; false never closes an open dialog.
        if (view.context is ThemedReactContext && isOpenPickerListAction) {
            launchAlert(view.context as ThemedReactContext, view)
        }
    }

    @ReactProp(name = "values")
    fun setValues(
        view: View,
        values: ReadableArray?,
    ) {
        // A null array keeps the previous list; every entry must be a string or the cast fails.
        val items: ArrayList<*>? = values?.toArrayList()
        if (items != null) {
            val stringItems = ArrayList<String>()
            for (value in items) stringItems.add(value as String)
            mValues[view] = stringItems.toList()
        }
    }
}
