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
import com.lanbetor.R.id as Ids
import com.lanbetor.R.layout as Layouts
import com.lanbetor.R.string as Strings

/**
 * One manager serves every instance, so the text view, values, prompt and selection stored here
 * belong to the most recently created or updated view.
 */
class GenericPickerViewManager : SimpleViewManager<LinearLayout>() {

    private var mGenericPickerText: TextView? = null
    private var mValues: List<String>  = emptyList()
    private var mSelectedState = ""
    private var mPrompt = ""

    override fun getName() = "GenericPickerView"

    override fun createViewInstance(reactNativeContext: ThemedReactContext): LinearLayout {
        val genericPickerView =
            GenericPickerView(
                reactNativeContext,
            )

        // Only the latest created view's text is kept; earlier instances stop receiving prompt and
        // selection updates.
        mGenericPickerText = genericPickerView.findViewById(Ids.generic_picker_text)

        // Tapping anywhere on the view opens the selection dialog.
        genericPickerView.setOnClickListener {
            launchAlert(reactNativeContext, genericPickerView)
        }

        return genericPickerView
    }

    /**
     * Sends the chosen value to JS as an "onResult" event addressed by the view's id.
     */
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

    /**
     * Shows a list dialog of the current values; choosing one updates the text, notifies JS and
     * closes the dialog.
     */
    private fun launchAlert(
        reactNativeContext: ThemedReactContext,
        view: View,
    ) {
        // Without a current activity there is nothing to show the dialog on
        val inflater: LayoutInflater = reactNativeContext.currentActivity?.layoutInflater ?: return
        val body = inflater.inflate(Layouts.picker_dialog, null)
        val listView = body.findViewById<ListView>(Ids.picker_list)

        val titleView = body.findViewById<TextView>(Ids.dialog_title)
        titleView.text = reactNativeContext.getText(Strings.generic_picker_title)

        // The adapter reads the list stored at open time, so values set while the dialog is open
        // are not shown until it reopens.
        val titleAdapter = ArrayAdapter(reactNativeContext, Layouts.picker_list_item, mValues)
        listView.adapter = titleAdapter

        val alertDialog: AlertDialog =
            AlertDialog
                .Builder(reactNativeContext.currentActivity)
                .setView(body).create()

        // Transparent window background lets the dialog layout draw its own shape.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        listView.setOnItemClickListener { _, _, position, _ ->
            mGenericPickerText?.text = reactNativeContext.getString(Strings.picker_prompt_format, mPrompt, mValues[position])
            fireToJS(mValues[position], reactNativeContext, view)
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    /**
     * Maps the native "onResult" event to the JS prop of the same name.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.of<String, Any>(
            "onResult",
            MapBuilder.of("registrationName", "onResult"),
        )

    @ReactProp(name = "defaultValue")
    fun setDefaultValue(
        view: View,
        default: String,
    ) {
        // An empty default is ignored, leaving the earlier selection in place.
        if (default.isNotEmpty()) {
            mSelectedState = default
            mGenericPickerText?.text = view.context.getString(Strings.picker_prompt_format, mPrompt, default)
        }
    }

    @ReactProp(name = "prompt")
    fun setPrompt(
        view: View,
        prompt: String,
    ) {
        // Reformats with the current selection so the prompt and value stay together, e.g. prompt
        // "Size" and selection "M".
        mPrompt = prompt
        mGenericPickerText?.text = view.context.getString(Strings.picker_prompt_format, mPrompt, mSelectedState)
    }

    @ReactProp(name = "values")
    fun setValues(
        view: View,
        values: ReadableArray?,
    ) {
        // Each element is cast to String; a non-string entry throws ClassCastException. A null
        // array leaves the old values.
        val papers: ArrayList<*>? = values?.toArrayList()
        if (papers != null) {
            val papersArray = ArrayList<String>()
            for (value in papers) papersArray.add(value as String)
            mValues = papersArray.toList()
        }
    }
}
