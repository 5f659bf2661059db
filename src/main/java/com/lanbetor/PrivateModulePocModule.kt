/*
 * Registers a React Native bridge module under the name LanbeTorModule; the class declares no
 * methods for JavaScript to call.
 */
package com.lanbetor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

internal class PrivateModulePocModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    companion object {
        const val NAME = "LanbeTorModule"
    }
}
