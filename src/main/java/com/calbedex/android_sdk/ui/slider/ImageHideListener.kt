/*
 * Animator listener that sets the activity's image overlay to GONE once its fade-out ends, so it
 * takes no layout space or touches.
 */
package com.calbedex.android_sdk.ui.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView

class ImageHideListener(private val activity: CyteZoHandlerActivity) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        activity.imageView.visibility = View.GONE
    }
}
