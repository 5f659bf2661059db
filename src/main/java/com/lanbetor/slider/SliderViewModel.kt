package com.lanbetor.slider

import androidx.lifecycle.ViewModel
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Step grid of the slider: the step is a power of ten giving at least a hundred steps up to the
 * maximum, and values are aligned to its multiples counted from 0, so any aligned range is a whole
 * number of steps.
 */
class SliderViewModel : ViewModel() {

    /**
     * 1 below 1000, then 10 below 10000, 100 below 100000, and so on; never 0.
     */
    fun stepSize(max: Float): Float = if (max < 1000f) 1f else 10f.pow(floor(log10(max)) - 2)

    /**
     * With max 5000 the step is 10, so alignDown(1234, 10) = 1230 and alignUp(1234, 10) = 1240;
     * max 250000 gives step 1000.
     */
    fun alignDown(value: Float, step: Float): Float = floor(value / step) * step

    fun alignUp(value: Float, step: Float): Float = ceil(value / step) * step
}
