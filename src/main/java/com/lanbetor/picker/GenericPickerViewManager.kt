/*
 * Backs a React Native picker component whose view opens a dialog list when tapped. Props fill
 * three weak per-view maps for values, prompt and selection. The click listener reads the values
 * map to build the dialog. Choosing an item writes the selection, redraws the view's text and
 * sends an onResult event to JS. Values must be set before a tap for the list to show entries, and
 * a view with no values opens an empty list. The text is always formatted from prompt and
 * selection together, so whichever prop or choice comes last redraws both.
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
 * One manager serves every instance, so values, prompt and selection are kept per view and the text
 * is looked up from the view each prop or choice belongs to.
 */
class GenericPickerViewManager : SimpleViewManager<LinearLayout>() {

    /**
     * Weak keys let a view's entries drop out once the view is garbage collected, so these maps
     * never keep views alive.
     */
    private val mValues = WeakHashMap<View, List<String>>()
    private val mSelectedState = WeakHashMap<View, String>()
    private val mPrompt = WeakHashMap<View, String>()

    override fun getName() = "GenericPickerView"

    override fun createViewInstance(reactNativeContext: ThemedReactContext): LinearLayout {
        val genericPickerView =
            GenericPickerView(
                reactNativeContext,
            )

        genericPickerView.setOnClickListener {
            // The view itself is passed so the dialog reads and writes this view's entries in the
            // maps.
            launchAlert(reactNativeContext, genericPickerView)
        }

        return genericPickerView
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
        // The event targets view.id, which React Native sets to the view's tag, so only the tapped
        // component instance receives it.
        reactNativeContext
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onResult", event)
    }

    private fun launchAlert(
        reactNativeContext: ThemedReactContext,
        view: View,
    ) {
        // Without a current activity there is nothing to show the dialog on
        val inflater: LayoutInflater = reactNativeContext.currentActivity?.layoutInflater ?: return
        val body = inflater.inflate(R.layout.picker_dialog, null)
        val listView = body.findViewById<ListView>(R.id.picker_list)

        val titleView = body.findViewById<TextView>(R.id.dialog_title)
        titleView.text = reactNativeContext.getText(R.string.generic_picker_title)

        // The list is captured when the dialog opens, so a later values prop leaves an open dialog
        // unchanged, and click positions index into this same list.
        val values = mValues[view].orEmpty()
        val listAdapter = ArrayAdapter(reactNativeContext, R.layout.picker_list_item, values)
        listView.adapter = listAdapter

        val alertDialog: AlertDialog =
            AlertDialog
                .Builder(reactNativeContext.currentActivity)
                .setView(body).create()

        // Clearing the window's default background leaves only the inflated body drawn.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The selection is stored before the text is set so a later prompt prop redraws with this
        // choice; the dialog closes only after the event has been sent.
        listView.setOnItemClickListener { _, _, position, _ ->
            mSelectedState[view] = values[position]
            view.findViewById<TextView>(R.id.generic_picker_text)?.text =
                reactNativeContext.getString(R.string.picker_prompt_format, mPrompt[view].orEmpty(), values[position])
            fireToJS(values[position], reactNativeContext, view)
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    /**
     * Maps the native event name to the JS prop name, both onResult, so receiveEvent calls in
     * fireToJS reach the component's onResult handler.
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
        // An empty or removed default is ignored, leaving the earlier selection in place.
        if (!default.isNullOrEmpty()) {
            mSelectedState[view] = default
            view.findViewById<TextView>(R.id.generic_picker_text)?.text =
                view.context.getString(R.string.picker_prompt_format, mPrompt[view].orEmpty(), default)
        }
    }

    @ReactProp(name = "prompt")
    fun setPrompt(
        view: View,
        prompt: String?,
    ) {
        // Reformats with the current selection so the prompt and value stay together, e.g. prompt
        // "Size" and selection "M". A removed prompt shows as empty.
        mPrompt[view] = prompt.orEmpty()
        view.findViewById<TextView>(R.id.generic_picker_text)?.text =
            view.context.getString(R.string.picker_prompt_format, mPrompt[view], mSelectedState[view].orEmpty())
    }

    @ReactProp(name = "values")
    fun setValues(
        view: View,
        values: ReadableArray?,
    ) {
        // A null array leaves the previous list in place; otherwise every entry must be a string,
        // because any other element fails the cast below.
        val items: ArrayList<*>? = values?.toArrayList()
        if (items != null) {
            val stringItems = ArrayList<String>()
            for (value in items) stringItems.add(value as String)
            mValues[view] = stringItems.toList()
        }
    }
}
