package com.calbedex.android_sdk.ui

import androidx.appcompat.app.AppCompatActivity
import com.calbedex.android_sdk.R

/**
 * Base of the SDK's screens.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Finishes the screen, sliding it out to the right.
     */
    fun closeScreen() {
        finish()
        // Comes right after finish() so that this slide replaces the default exit animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_right)
    }
}
