/*
 * A React Native view manager that builds a picker field and, when the field is tapped or focused,
 * or when openPickerAction is true, shows a dialog listing that view's values prop. The chosen
 * entry is written into the text field and sent to JS as an onResult event. Values and disabled
 * flags are stored per wrapper view in weak maps, so an entry can be dropped once its view is no
 * longer referenced elsewhere. Widgets are looked up by id on each call rather than cached. A
 * disabled view skips the dialog and sends DISABLED_STATE_VALUE instead.
 */
package com.lanbetor.picker

import com.facebook.react.common.MapBuilder
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.material.textfield.TextInputLayout
import com.lanbetor.R
import java.util.WeakHashMap

/**
 * Instantiates the UI wrapper around [StandalonePickerView]
 */
class StandaloneStatePickerViewManager : SimpleViewManager<LinearLayout>() {

    companion object {
        /**
         * Sent as the onResult message in place of opening the dialog, so JS can tell a blocked
         * tap from a real pick.
         */
        const val DISABLED_STATE_VALUE = "-1"
    }

    // Props properties accessor; values and disabled state are kept per view, and the widgets are
    // looked up from the view they belong to.
    private val mValues = WeakHashMap<View, List<String>>()
    /**
     * One value shared by every view this manager creates, not kept per view; each defaultValue
     * update overwrites it.
     */
    private var mSelectedState: String = ""
    /**
     * A view never given the disabled prop has no entry and reads as null, and only an explicit
     * true blocks the dialog, so such a view opens normally.
     */
    private val mDisabled = WeakHashMap<View, Boolean>()

    override fun createViewInstance(reactContext: ThemedReactContext): LinearLayout {
        val pickerView = StandalonePickerView(reactContext)

        // May be null if the layout lacks this id; every later use is a safe call, so such a view
        // would never open the dialog.
        val editText: AutoCompleteTextView? = pickerView.findViewById(R.id.spinner_wrapper)

        editText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus is dropped before the dialog opens, so a later focus gain reports hasFocus
                // true again and reopens the picker.
                editText?.clearFocus()
                editText?.let { launchAlert(reactContext, it, pickerView) }
            }
        }
        editText?.setOnClickListener {
            // Open picker
            editText?.let { launchAlert(reactContext, it, pickerView) }
        }

        // Applies the hint color for the field's current text before any prop has been set.
        processEditTextColor(pickerView)

        return pickerView
    }

    /**
     * Targets the view's React tag, widget.id. The event name must match the key exported in
     * getExportedCustomDirectEventTypeConstants, or JS never receives it.
     */
    private fun fireToJS(message: String, ctxt: ThemedReactContext, widget: View) {
        // Build the onResult event for JS
        val event = Arguments.createMap()
        event.putString("message", message)

        ctxt.getJSModule(RCTEventEmitter::class.java).receiveEvent(widget.id, "onResult", event)
    }

    private fun launchAlert(ctxt: ThemedReactContext, editText: AutoCompleteTextView, wrapperView: View) {
        // Only an explicit true blocks here; false or a missing entry falls through to the dialog.
        if (mDisabled[wrapperView] == true) {
            fireToJS(DISABLED_STATE_VALUE, ctxt, wrapperView)
            return
        }

        // Create alert
        ctxt.currentActivity?.layoutInflater?.let { inflater ->
            val body = inflater.inflate(R.layout.alert_picker_reveal_view, null)
            val listView = body.findViewById<ListView>(R.id.pickerListView)
            body.findViewById<TextView>(R.id.pickerTitle).text =
                ctxt.getText(R.string.picker_title)

            // A view that has not yet received the values prop shows an empty list.
            val values = mValues[wrapperView].orEmpty()
            listView.adapter = ArrayAdapter(ctxt, R.layout.single_entry_list_item, values)

            val alertDialog =
                AlertDialog.Builder(ctxt.currentActivity).setView(body).create()

            // Transparent window background
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            listView.setOnItemClickListener { _, _, position, _ ->
                if (values[position].isBlank()) {
                    editText.setText("")
                    editText.clearFocus()
                } else {
                    editText.setText(values[position])
                }
                // Runs after the text changes, so an emptied field goes back to hintColor and a
                // filled one takes filledColor.
                processEditTextColor(wrapperView)
                // The picked value is read from the list the dialog shows, so a values prop update
                // while it is open changes nothing until it reopens.
                fireToJS(values[position], ctxt, wrapperView)
                alertDialog.dismiss()
            }
            alertDialog.show()
        }
    }

    /***
     * Update hint colors according to whether the field holds text
     * @param rootView root view reference
     */
    private fun processEditTextColor(rootView: View) {
        val editText = rootView.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        val mHintWrapper = rootView.findViewById<TextInputLayout>(R.id.hint_wrapper)
        // Example: text "" or "  " selects hintColor, while text "Ohio" selects filledColor. The
        // same color is applied to both hint states so it does not change with focus.
        val newColor: Int = if (editText?.text.isNullOrBlank()) {
            R.color.hintColor
        } else {
            R.color.filledColor
        }
        val nColor: ColorStateList = ColorStateList.valueOf(
            ContextCompat.getColor(
                rootView.context,
                newColor
            )
        )
        mHintWrapper?.hintTextColor = nColor
        mHintWrapper?.defaultHintTextColor = nColor
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        // Registers onResult as a direct event whose JS prop name is also onResult.
        return MapBuilder.of(
            "onResult", MapBuilder.of("registrationName", "onResult")
        )
    }

    override fun getName(): String = "StandaloneStatePickerView"

    @ReactProp(name = "values")
    fun setValues(view: View, values: ReadableArray?) {
        val list = values?.toArrayList()
        // A null array keeps the previous list. A non-string element makes the cast throw
        // ClassCastException.
        if (list != null) {
            mValues[view] = list.map { it as String }.toMutableList()
        }
    }

    @ReactProp(name = "prompt")
    fun setPrompt(view: View, hint: String?) {
        val mHintWrapper = view.findViewById<TextInputLayout>(R.id.hint_wrapper)
        mHintWrapper?.hint = hint
    }

    @ReactProp(name = "defaultValue")
    fun setDefaultValue(view: View, default: String?) {
        val editText = view.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        // An empty or removed default leaves the current text and selection as they are, so it
        // cannot be used to clear the field.
        if (!default.isNullOrEmpty()) {
            // The value is also stored in the shared mSelectedState, so the last view to receive a
            // default overwrites it for all views.
            mSelectedState = default
            editText?.setText(mSelectedState)
        }
    }

    @ReactProp(name = "hasError")
    fun setHasError(view: View, hasError: Boolean) {
        val editText = view.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        val mEditUnderline = view.findViewById<View>(R.id.edit_underline)
        val mHintWrapper = view.findViewById<TextInputLayout>(R.id.hint_wrapper)
        if (hasError) {
            // The error styling is applied only when the text field exists. Clearing, in the else
            // branch, runs even when it does not.
            if (editText != null) {
                // Any non-empty text puts the layout into its error state; the else branch clears
                // it with an empty string.
                mHintWrapper?.error = "error"
                mEditUnderline?.setBackgroundColor(view.resources.getColor(R.color.errorColor, null))
                mHintWrapper?.endIconDrawable =
                    ContextCompat.getDrawable(view.context, R.drawable.ic_exclamation_circle)
                mHintWrapper?.refreshEndIconDrawableState()
                editText?.setTextColor(
                    ContextCompat.getColor(view.context, R.color.errorColor)
                )
            }
        } else {
            mHintWrapper?.error = ""
            mEditUnderline?.setBackgroundColor(view.resources.getColor(R.color.defaultColor, null))
            mHintWrapper?.endIconDrawable =
                ContextCompat.getDrawable(view.context, R.drawable.ic_chevron_down)
            mHintWrapper?.refreshEndIconDrawableState()
            editText?.setTextColor(
                ContextCompat.getColor(view.context, R.color.defaultColor)
            )
        }
    }

    @ReactProp(name = "disabled")
    fun setDisabled(view: View, disabled: Boolean) {
        val editText = view.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        val mEditUnderline = view.findViewById<View>(R.id.edit_underline)
        val mHintWrapper = view.findViewById<TextInputLayout>(R.id.hint_wrapper)
        // Stored before any styling, so launchAlert sees the new flag even if a lookup below finds
        // no widget.
        mDisabled[view] = disabled
        if (disabled) {

            mEditUnderline?.setBackgroundColor(
                view.resources.getColor(R.color.disabledColor, null)
            )
            // Change icon accordingly
            mHintWrapper?.endIconDrawable =
                ContextCompat.getDrawable(view.context, R.drawable.ic_chevron_down)
            mHintWrapper?.refreshEndIconDrawableState()

            // Change color accordingly
            editText?.setTextColor(
                ContextCompat.getColor(view.context, R.color.disabledColor)
            )

        } else {
            // Re-enabling restores the same look as hasError false and clears any error shown
            // earlier, so the styling left on screen depends on the order in which the two props
            // are applied.
            mHintWrapper?.error = ""
            mEditUnderline?.setBackgroundColor(
                view.resources.getColor(R.color.defaultColor, null)
            )
            mHintWrapper?.endIconDrawable =
                ContextCompat.getDrawable(view.context, R.drawable.ic_chevron_down)
            mHintWrapper?.refreshEndIconDrawableState()

            // Change color accordingly
            editText?.setTextColor(
                ContextCompat.getColor(view.context, R.color.defaultColor)
            )
        }
    }

    @ReactProp(name = "openPickerAction")
    fun setOpenPickerAction(view: View, openPickerAction: Boolean) {
        val editText = view.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        // Guards the cast below, since launchAlert needs a ThemedReactContext for its event
        // emitter and current activity.
        if (view.context is ThemedReactContext) {
            // A false value does nothing, and closing is left to the dialog's own item click.
            if (openPickerAction) {
                editText?.let {
                    launchAlert(view.context as ThemedReactContext, it, view)
                }
            }
        }
    }
}
