package com.lanbetor.slider

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.material.slider.RangeSlider
import com.lanbetor.picker.RangeSliderView
import com.lanbetor.R
import com.facebook.react.common.MapBuilder

/**
 * Slider state lives on the manager, not per view, so every instance this manager creates shares
 * one set of bounds and selected values, and the last created view owns the slider and label
 * fields.
 */
class SliderViewManager : SimpleViewManager<LinearLayout>() {
    private var selectedStart: Float = 0f
    private var selectedEnd: Float = 100f
    private var min: Float = 0f
    private var max: Float = 10000f

    private var slider: RangeSlider? = null
    private var fromText: TextView? = null
    private var toText: TextView? = null
    private var viewModel: SliderViewModel? = null
    private var mReactContext: ThemedReactContext? = null

    // Local ViewModelStore for the custom view
    private val viewModelStore = ViewModelStore()

    override fun getName(): String = "AndroidSliderView"

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.of(
            "onResult", MapBuilder.of("registrationName", "onResult")
        )
    }

    /**
     * Each call replaces slider, labels and ViewModel with the new view's, so later prop updates
     * only reach the most recently created view.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): LinearLayout {
        val view = RangeSliderView(reactContext, viewModelStore)

        // Initialize properties after view inflation
        slider = view.findViewById(R.id.slider)
        // The view serves as the ViewModelStoreOwner here, backed by the manager's own store;
        // until this runs, validateSliderValues returns early and prop values are only stored.
        viewModel = ViewModelProvider(view).get(SliderViewModel::class.java)
        fromText = view.findViewById(R.id.from)
        toText = view.findViewById(R.id.to)

        slider?.setTickVisible(false)
        mReactContext = reactContext

        val touchListener = SliderTouchListener(reactContext, view)
        slider?.addOnSliderTouchListener(touchListener)

        // Update the labels when the slider values change
        val onChangeListener = SliderLabelListener(reactContext, fromText, toText)
        slider?.addOnChangeListener(onChangeListener)

        return view
    }

    /**
     * The range must be set before the values; assigning values outside valueFrom..valueTo would
     * be rejected by the slider.
     */
    private fun updateSliderValues(stepSize: Float) {
        fromText?.text = mReactContext?.getString(R.string.dollar, selectedStart.toInt().toString())
        toText?.text = mReactContext?.getString(R.string.dollar, selectedEnd.toInt().toString())
        slider?.valueFrom = min
        slider?.valueTo = max
        slider?.values = listOf(selectedStart, selectedEnd)
        slider?.stepSize = stepSize
    }

    // Listener for slider label changes
    private class SliderLabelListener(
        private val context: Context,
        private val startLabel : TextView?,
        private val endLabel: TextView?
    ) : RangeSlider.OnChangeListener {

        override fun onValueChange(slider: RangeSlider, value: Float, fromUser: Boolean) {
            updateLabels(slider, value, fromUser)
        }

        private fun updateLabels(slider: RangeSlider, from: Float, fromUser: Boolean) {
            val values = slider.values
            // Both labels are rebuilt from the slider's current pair rather than the single
            // changed value, so dragging either thumb keeps both in step. Index 1 assumes two
            // thumbs, as set in updateSliderValues.
            startLabel?.text = context.getString(R.string.dollar, values[0].toInt().toString())
            endLabel?.text = context.getString(R.string.dollar, values[1].toInt().toString())
        }
    }

    private class SliderTouchListener(
        private var reactContext: ThemedReactContext,
        private var view: View
    ) : RangeSlider.OnSliderTouchListener {

        override fun onStartTrackingTouch(slider: RangeSlider) {
            onTouchStart(slider)
        }

        override fun onStopTrackingTouch(slider: RangeSlider) {
            onTouchStop(slider)
        }

        private fun onTouchStart(slider: RangeSlider) {
            // Handle touch start if needed
        }

        /**
         * Values are sent as strings of the float, e.g. "250.0", only when the touch ends, so JS
         * receives one event per drag rather than one per move.
         */
        private fun onTouchStop(slider: RangeSlider) {
            val sliderRanges = Arguments.createMap()
            sliderRanges.putString("startValue", slider.values[0].toString())
            sliderRanges.putString("endValue", slider.values[1].toString())
            sendResult(sliderRanges)
        }

        private fun sendResult(message: ReadableMap) {
            val response = Arguments.createMap()
            response.putMap("message", message)
            // The event targets the view's id; the name must match the registrationName exported
            // in getExportedCustomDirectEventTypeConstants.
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                view.id,
                "onResult",
                response
            )
        }
    }

    // React Native property setters with validation
    @ReactProp(name = "selectedStartValue")
    fun setSelectedStartValue(view: View, value: Int) {
        // Each setter revalidates all four values, so props arriving one by one may be clamped
        // against bounds not yet updated.
        selectedStart = value.toFloat()
        validateSliderValues()
    }

    @ReactProp(name = "selectedEndValue")
    fun setSelectedEndValue(view: View, value: Int) {
        selectedEnd = value.toFloat()
        validateSliderValues()
    }

    @ReactProp(name = "minValue")
    fun setMinValue(view: View, value: Int) {
        min = value.toFloat()
        validateSliderValues()
    }

    @ReactProp(name = "maxValue")
    fun setMaxValue(view: View, value: Int) {
        max = value.toFloat()
        validateSliderValues()
    }

    fun validateSliderValues() {
        //Guard: Return if ViewModel is not available
        val viewModel = viewModel ?: return
        // Bounds are snapped inward to the step grid: max down, min up, start up and end down,
        // keeping all values on steps and inside the range.
        val stepSize = viewModel.stepSize(max)
        max = viewModel.alignDown(max, stepSize)
        min = viewModel.alignUp(min, stepSize)
        selectedStart = viewModel.alignUp(selectedStart, stepSize)
        selectedEnd = viewModel.alignDown(selectedEnd, stepSize)
        // Clamp order matters: first pull the thumbs into min..max, then collapse start onto end
        // if they crossed, giving a zero-width range rather than an inverted one.
        if(min > selectedStart) selectedStart = min
        if(selectedEnd > max) selectedEnd = max
        if(min > selectedEnd) selectedEnd = min
        if( selectedEnd <= selectedStart) selectedStart = selectedEnd
        updateSliderValues(stepSize)
    }
}
