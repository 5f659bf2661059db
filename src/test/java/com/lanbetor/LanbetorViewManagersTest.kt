/*
 * Robolectric tests take every view manager from LanbetorPackage through ReactTestHost and call
 * its prop setters, clicks and touches as React Native would. They then check the view's text and
 * colors, any dialog it shows, and the events the host records. The picker tests open the choice
 * list in an AlertDialog and tap a row through pick(). The slider tests either send touches to a
 * view attached by attach(), or lay the view out and draw it once with draw() so the slider
 * applies its range. Several tests build two views from one manager to prove that values, prompts,
 * choices and ranges stay with their own view.
 */
package com.lanbetor

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ViewManager
import com.google.android.material.slider.RangeSlider
import com.google.android.material.textfield.TextInputLayout
import com.lanbetor.picker.GenericPickerViewManager
import com.lanbetor.picker.InlinePickerViewManager
import com.lanbetor.picker.NumberPickerViewManager
import com.lanbetor.picker.StandaloneStatePickerViewManager
import com.lanbetor.slider.SliderViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The com.lanbetor pickers and slider, taken from LanbetorPackage and driven as React Native does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class LanbetorViewManagersTest {
    /**
     * The host supplies the themed context and the activity that views are created in, and it
     * records every event a view sends.
     */
    private val host = ReactTestHost()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own managers and starts
     * with no state from another.
     */
    private val managers = LanbetorPackage().createViewManagers(host)

    @Suppress("UNCHECKED_CAST")
    private fun <M : ViewManager<*, *>> manager(name: String): M = managers.first { it.name == name } as M

    /**
     * The tag becomes the viewId of every event the view sends, and lastMessage matches on it.
     */
    private fun <V : View> ViewManager<V, *>.create(tag: Int): V = createView(tag, host.themed, null, null, null)

    private fun attach(view: View) {
        host.activity.setContentView(view)
        // Idling runs the posted layout and callbacks, which the spinner's selection listener and
        // the slider's width both need.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lays [v] out 600 px wide and draws it once, as its first frame on screen does. */
    private fun draw(v: View) {
        // The view is 600 px wide exactly and at most 200 px tall, and the bitmap takes the
        // measured height.
        v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, 600, v.measuredHeight)
        v.draw(Canvas(Bitmap.createBitmap(600, v.measuredHeight, Bitmap.Config.ARGB_8888)))
    }

    /** Picks a row of the list in the last dialog shown. */
    private fun pick(listId: Int, position: Int) {
        // getLatestAlertDialog() returns the dialog shown last, and the list id differs between
        // pickers (picker_list or pickerListView).
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(listId)
        // performItemClick fires the list's item-click listener with a freshly made row, just as a
        // tap on that row would.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /**
     * Only the last recorded event is checked. It must carry this tag and name, and its body is
     * returned for the caller to inspect.
     */
    private fun lastMessage(tag: Int, name: String) = host.events.last().also { assertEquals(tag to name, it.viewId to it.name) }.body

    @Test
    fun packageRegistersTheModuleAndEveryManager() {
        assertEquals(listOf("LanbeTorModule"), LanbetorPackage().createNativeModules(host).map { it.name })
        // Comparing as a set ignores order, but all 13 names must be present and no other name may
        // be.
        assertEquals(
            setOf(
                "GenericPickerView", "RtgInlinePickerView", "NumberPickerView", "StandaloneStatePickerView",
                "AndroidSliderView", "AffirmButtonView", "AffirmPromotionalMessagingView", "PaypalButtonView",
                "MapView", "DeliveryView", "GalleryView", "GalleryFragmentView", "ZoomViewManager",
            ),
            managers.map { it.name }.toSet(),
        )
    }

    @Test
    fun genericPickerShowsPromptAndValueAndSendsTheTappedChoice() {
        val m = manager<GenericPickerViewManager>("GenericPickerView")
        val v = m.create(7)
        m.setValues(v, JavaOnlyArray.of("S", "M", "L"))
        m.setPrompt(v, "Size:")
        m.setDefaultValue(v, "M")
        val text = v.findViewById<TextView>(R.id.generic_picker_text)
        // The text is the prompt, a space, then the value: "Size:" and "M" give "Size: M".
        assertEquals("Size: M", text.text.toString())

        // The click opens the choice dialog, and row 2 of S, M, L is "L".
        v.performClick()
        pick(R.id.picker_list, 2)

        assertEquals("Size: L", text.text.toString())
        assertEquals("L", lastMessage(7, "onResult")!!.getString("message"))
        // Picking a row also closes the dialog.
        assertEquals(false, ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun eachGenericPickerListsItsOwnValuesAndShowsItsOwnPromptAndChoice() {
        val m = manager<GenericPickerViewManager>("GenericPickerView")
        val first = m.create(21)
        m.setValues(first, JavaOnlyArray.of("S", "M"))
        m.setPrompt(first, "Size:")
        val second = m.create(22)
        m.setValues(second, JavaOnlyArray.of("Red", "Blue", "Green"))
        m.setPrompt(second, "Color:")
        m.setDefaultValue(second, "Red")

        first.performClick()
        // The dialog opened from the first view lists only its two values, not the second view's
        // three.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.picker_list).adapter.count)
        pick(R.id.picker_list, 1)

        assertEquals("Size: M", first.findViewById<TextView>(R.id.generic_picker_text).text.toString())
        // The second view keeps its own prompt and default after the pick on the first view.
        assertEquals("Color: Red", second.findViewById<TextView>(R.id.generic_picker_text).text.toString())
        assertEquals("M", lastMessage(21, "onResult")!!.getString("message"))
    }

    @Test
    fun inlinePickerSendsTheSpinnerSelection() {
        val m = manager<InlinePickerViewManager>("RtgInlinePickerView")
        val v = m.create(8)
        // The view is attached before the selection, so the spinner's listener can run when the
        // looper idles.
        attach(v)
        m.setValues(v, JavaOnlyArray.of("Red", "Blue"))
        val spinner = v.findViewById<Spinner>(R.id.spinner)
        spinner.setSelection(1)
        // setSelection reports the new item through a posted callback, so the looper must idle
        // before the event exists.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Blue", lastMessage(8, "onMessageSend")!!.getString("message"))
    }

    @Test
    fun inlinePickerTakesNewValuesInAViewCreatedAfterASingleValue() {
        val m = manager<InlinePickerViewManager>("RtgInlinePickerView")
        // The first view gets a single value, and the second view must still accept a list of two.
        m.setValues(m.create(1), JavaOnlyArray.of("Only"))
        val second = m.create(2)
        m.setValues(second, JavaOnlyArray.of("A", "B"))

        assertEquals(2, second.findViewById<Spinner>(R.id.spinner).adapter.count)
    }

    @Test
    fun eachInlinePickerShowsAndSendsItsOwnValues() {
        val m = manager<InlinePickerViewManager>("RtgInlinePickerView")
        val first = m.create(23)
        // Only the first view is attached, because only its selection is expected to send an
        // event.
        attach(first)
        val second = m.create(24)
        m.setValues(first, JavaOnlyArray.of("Red", "Blue"))
        m.setValues(second, JavaOnlyArray.of("S", "M", "L"))
        first.findViewById<Spinner>(R.id.spinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, second.findViewById<Spinner>(R.id.spinner).adapter.count)
        assertEquals("Blue", lastMessage(23, "onMessageSend")!!.getString("message"))
    }

    @Test
    fun numberPickerOpensOnTapOrOnRequestAndSendsTheChoice() {
        val m = manager<NumberPickerViewManager>("NumberPickerView")
        val v = m.create(9)
        m.setValues(v, JavaOnlyArray.of("1", "2", "3"))
        m.setDefaultValue(v, "2")
        val text = v.findViewById<TextView>(R.id.number_picker_text)
        assertEquals("2", text.text.toString())

        v.performClick()
        val tapped: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // Asking to open the picker after a tap shows a new dialog, and assertNotSame proves it is
        // a different instance from the tapped one. pick() then acts on that newer dialog.
        m.setOpenPickerAction(v, true)
        assertNotSame(tapped, ShadowAlertDialog.getLatestAlertDialog())
        pick(R.id.picker_list, 0)

        assertEquals("1", text.text.toString())
        assertEquals("1", lastMessage(9, "onResult")!!.getString("message"))
    }

    @Test
    fun eachNumberPickerListsItsOwnValuesAndARemovedDefaultKeepsTheText() {
        val m = manager<NumberPickerViewManager>("NumberPickerView")
        val first = m.create(25)
        val second = m.create(26)
        m.setValues(first, JavaOnlyArray.of("1", "2"))
        m.setValues(second, JavaOnlyArray.of("10", "20", "30"))
        m.setDefaultValue(first, "2")
        // Removing defaultValue through a null prop keeps the text that was already shown, which
        // is "2".
        m.updateProperties(first, ReactStylesDiffMap(JavaOnlyMap.of("defaultValue", null)))
        val text = first.findViewById<TextView>(R.id.number_picker_text)
        assertEquals("2", text.text.toString())

        first.performClick()
        pick(R.id.picker_list, 0)

        assertEquals("1", text.text.toString())
        assertEquals("1", lastMessage(25, "onResult")!!.getString("message"))
    }

    @Test
    fun statePickerShowsErrorOpensOnTapAndSendsTheChoice() {
        val m = manager<StandaloneStatePickerViewManager>("StandaloneStatePickerView")
        val v = m.create(10)
        // The first value is an empty string, so row 2 is "NY".
        m.setValues(v, JavaOnlyArray.of("", "CA", "NY"))
        m.setPrompt(v, "State")
        val hint = v.findViewById<TextInputLayout>(R.id.hint_wrapper)
        val field = v.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        val errorColor = ContextCompat.getColor(host.themed, R.color.errorColor)

        // In the error state, the hint shows "error", and the field text and underline both take
        // errorColor.
        m.setHasError(v, true)
        assertEquals("error", hint.error.toString())
        assertEquals(errorColor, field.currentTextColor)
        assertEquals(errorColor, (v.findViewById<View>(R.id.edit_underline).background as ColorDrawable).color)

        field.performClick()
        pick(R.id.pickerListView, 2)

        assertEquals("NY", field.text.toString())
        assertEquals("NY", lastMessage(10, "onResult")!!.getString("message"))
        // After a choice, the hint color changes to filledColor.
        assertEquals(ContextCompat.getColor(host.themed, R.color.filledColor), hint.defaultHintTextColor!!.defaultColor)
    }

    @Test
    fun disabledStatePickerSendsMinusOneWithoutAList() {
        val m = manager<StandaloneStatePickerViewManager>("StandaloneStatePickerView")
        val v = m.create(11)
        m.setValues(v, JavaOnlyArray.of("CA"))
        m.setDisabled(v, true)
        val field = v.findViewById<AutoCompleteTextView>(R.id.spinner_wrapper)
        assertEquals(ContextCompat.getColor(host.themed, R.color.disabledColor), field.currentTextColor)

        // A tap on a disabled field sends "-1" and opens no list.
        field.performClick()

        assertEquals("-1", lastMessage(11, "onResult")!!.getString("message"))
        // Robolectric clears its dialog record between tests, so null means this test showed no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun sliderSendsStartAndEndWhenTheTouchStops() {
        val m = manager<SliderViewManager>("AndroidSliderView")
        val v = m.create(12)
        attach(v)
        // The range is set before the selection, with the end before the start.
        m.setMinValue(v, 0)
        m.setMaxValue(v, 5000)
        m.setSelectedEndValue(v, 4000)
        m.setSelectedStartValue(v, 1000)
        val slider = v.findViewById<RangeSlider>(R.id.slider)
        // The from label shows "$" and the start value as an integer.
        assertEquals("$1000", v.findViewById<TextView>(R.id.from).text.toString())

        // A tap at 60% of the width moves a thumb away from 1000/4000. The event then reports
        // whatever values the slider ends with, not fixed numbers.
        val x = slider.width * 0.6f
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))

        // On touch end, the message is a map whose startValue and endValue are the slider's
        // current values as strings.
        val message = lastMessage(12, "onResult")!!.getMap("message")!!
        assertEquals(listOf(slider.values[0].toString(), slider.values[1].toString()), listOf(message.getString("startValue"), message.getString("endValue")))
        assertNotEquals(listOf(1000f, 4000f), slider.values)
        assertEquals("$" + slider.values[1].toInt(), v.findViewById<TextView>(R.id.to).text.toString())
    }

    @Test
    fun sliderAlignsAnOffStepRangeToTheStep() {
        val m = manager<SliderViewManager>("AndroidSliderView")
        val v = m.create(13)
        m.setMaxValue(v, 1234)
        m.setMinValue(v, 3)
        m.setSelectedEndValue(v, 1001)
        m.setSelectedStartValue(v, 17)
        val slider = v.findViewById<RangeSlider>(R.id.slider)

        // The values are read only after one layout and draw.
        draw(v)

        assertEquals(listOf(10f, 1230f, 10f), listOf(slider.valueFrom, slider.valueTo, slider.stepSize))
        assertEquals(listOf(20f, 1000f), slider.values)
    }

    /**
     * The minimum is set after an end of 300, so 500 is above the whole selection, and both thumbs
     * end at 500.
     */
    @Test
    fun sliderMinimumAboveTheSelectedEndMovesBothThumbsToIt() {
        val m = manager<SliderViewManager>("AndroidSliderView")
        val v = m.create(14)
        m.setMaxValue(v, 5000)
        m.setSelectedEndValue(v, 300)
        m.setMinValue(v, 500)
        val slider = v.findViewById<RangeSlider>(R.id.slider)

        draw(v)

        assertEquals(listOf(500f, 500f), slider.values)
    }

    @Test
    fun eachSliderTakesItsOwnRange() {
        val m = manager<SliderViewManager>("AndroidSliderView")
        val first = m.create(15)
        val second = m.create(16)
        m.setMaxValue(first, 500)
        m.setMaxValue(second, 900)

        // Setting a maximum on one view must not change the other view's slider.
        assertEquals(listOf(500f, 900f), listOf(first, second).map { it.findViewById<RangeSlider>(R.id.slider).valueTo })
    }
}
