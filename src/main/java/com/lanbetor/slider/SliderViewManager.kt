/*
 * Shows a two-thumb Material range slider in React Native as a native view, with labels that use
 * the dollar string resource. Each of the four integer props stores its value in that view's
 * SliderState and then runs validateSliderValues. That method snaps the values to a step size from
 * the ViewModel, keeps the selection inside the bounds and pushes everything to the slider and
 * labels. While the user drags, a change listener rewrites both labels; when the drag ends, a
 * touch listener sends both values to JavaScript as an onResult event.
 */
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
import java.util.WeakHashMap

/**
 * Bounds and selected values are kept per view, and the slider and labels are looked up from the
 * view a prop is set on; the ViewModel only holds the step grid, so every view shares it.
 */
class SliderViewManager : SimpleViewManager<LinearLayout>() {
    // Bounds and selected values of one view.
    private class SliderState {
        var selectedStart: Float = 0f
        var selectedEnd: Float = 100f
        var min: Float = 0f
        var max: Float = 10000f
    }

    /**
     * Holds each view only weakly, so an entry goes away once nothing else references its view;
     * state() creates an entry with the defaults on first use.
     */
    private val states = WeakHashMap<View, SliderState>()
    /**
     * Set in each createViewInstance; until then validateSliderValues returns at once, although
     * the setters still store their raw values.
     */
    private var viewModel: SliderViewModel? = null

    // Local ViewModelStore for the custom view
    private val viewModelStore = ViewModelStore()

    override fun getName(): String = "AndroidSliderView"

    /**
     * The key must match the event name that sendResult passes to receiveEvent.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.of(
            "onResult", MapBuilder.of("registrationName", "onResult")
        )
    }

    /**
     * Sets up the new view's own slider, labels and listeners.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): LinearLayout {
        // Every view gets the manager's single store, and the ViewModel below is fetched with the
        // view itself as its owner.
        val view = RangeSliderView(reactContext, viewModelStore)

        // Initialize properties after view inflation
        val slider: RangeSlider? = view.findViewById(R.id.slider)
        viewModel = ViewModelProvider(view).get(SliderViewModel::class.java)
        val fromText: TextView? = view.findViewById(R.id.from)
        val toText: TextView? = view.findViewById(R.id.to)

        slider?.setTickVisible(false)

        // Holds the view so the event it sends at the end of a drag targets this view's id.
        val touchListener = SliderTouchListener(reactContext, view)
        slider?.addOnSliderTouchListener(touchListener)

        // Update the labels when the slider values change
        val onChangeListener = SliderLabelListener(reactContext, fromText, toText)
        slider?.addOnChangeListener(onChangeListener)

        return view
    }

    /**
     * Labels show whole numbers cut down from the state, so 149.9 shows as 149.
     */
    private fun updateSliderValues(view: View, stepSize: Float) = with(state(view)) {
        val slider = view.findViewById<RangeSlider>(R.id.slider)
        view.findViewById<TextView>(R.id.from)?.text = view.context.getString(R.string.dollar, selectedStart.toInt().toString())
        view.findViewById<TextView>(R.id.to)?.text = view.context.getString(R.string.dollar, selectedEnd.toInt().toString())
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

        /**
         * Reads both thumbs from slider.values instead of the moved value, so both labels stay
         * current whichever thumb moved; indexes 0 and 1 depend on the two-thumb setup.
         */
        private fun updateLabels(slider: RangeSlider, from: Float, fromUser: Boolean) {
            val values = slider.values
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
         * Values are sent as Float strings, so a thumb at 250 gives "250.0".
         */
        private fun onTouchStop(slider: RangeSlider) {
            val sliderRanges = Arguments.createMap()
            sliderRanges.putString("startValue", slider.values[0].toString())
            sliderRanges.putString("endValue", slider.values[1].toString())
            sendResult(sliderRanges)
        }

        /**
         * Wraps the values under "message" and dispatches onResult for this view's id.
         */
        private fun sendResult(message: ReadableMap) {
            val response = Arguments.createMap()
            response.putMap("message", message)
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
        // Each prop validates at once, so a value that arrives before its bounds is checked
        // against the current ones or the defaults (min 0, max 10000).
        state(view).selectedStart = value.toFloat()
        validateSliderValues(view)
    }

    @ReactProp(name = "selectedEndValue")
    fun setSelectedEndValue(view: View, value: Int) {
        state(view).selectedEnd = value.toFloat()
        validateSliderValues(view)
    }

    @ReactProp(name = "minValue")
    fun setMinValue(view: View, value: Int) {
        state(view).min = value.toFloat()
        validateSliderValues(view)
    }

    @ReactProp(name = "maxValue")
    fun setMaxValue(view: View, value: Int) {
        state(view).max = value.toFloat()
        validateSliderValues(view)
    }

    private fun state(view: View) = states.getOrPut(view) { SliderState() }

    /**
     * Snaps max down and min up to the step grid, and start up and end down, so the selection can
     * only shrink to fit; then it clamps. Example with aligned min 300, max 1000, start 0, end
     * 200: start becomes 300, end rises to 300, and since end <= start both stay at 300. The
     * results overwrite the state, so later props are checked against the snapped values.
     */
    fun validateSliderValues(view: View): Unit = with(state(view)) {
        //Guard: Return if ViewModel is not available
        val viewModel = viewModel ?: return
        // The step size depends only on max.
        val stepSize = viewModel.stepSize(max)
        max = viewModel.alignDown(max, stepSize)
        min = viewModel.alignUp(min, stepSize)
        selectedStart = viewModel.alignUp(selectedStart, stepSize)
        selectedEnd = viewModel.alignDown(selectedEnd, stepSize)
        if(min > selectedStart) selectedStart = min
        if(selectedEnd > max) selectedEnd = max
        if(min > selectedEnd) selectedEnd = min
        // Start never exceeds end; if they cross, start moves onto end.
        if( selectedEnd <= selectedStart) selectedStart = selectedEnd
        updateSliderValues(view, stepSize)
    }
}
