/*
 * Exposes playback control, in-app notifications and onboarding switching to JavaScript as a React
 * Native module, forwarding each call to the shared AppHolder instance. Every method queues its
 * work on the UI queue thread and returns at once, so JavaScript gets no result or error back. A
 * thrown exception only prints a fixed message, without the exception's details.
 */
package com.cytezo

import core.AppHolder
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import oa.ControlsVisibility
import oa.StartMode

@Suppress("unused")
class CyteZoHelper internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        // JavaScript looks the module up under this exact string, so renaming it breaks every
        // caller.
        return "CyteZoHelper"
    }

    @ReactMethod
    fun resumePlayback(mode: String) {
        reactApplicationContext.runOnUiQueueThread {
            try {
                // Only the exact string "fromBeginning" restarts from the beginning; any other
                // value, a typo included, continues.
                AppHolder.getInstance().playback().resume(if (mode == "fromBeginning") StartMode.FROM_BEGINNING else StartMode.CONTINUE)
            } catch (e: Exception) {
                println("CyteZo: An exception occurred in resumePlayback method")
            }
        }
    }

    @ReactMethod
    fun pausePlayback(controlsVisibility: String) {
        reactApplicationContext.runOnUiQueueThread {
            try {
                // Only "visible" keeps the controls shown; every other string hides them.
                AppHolder.getInstance().playback().pause(if (controlsVisibility == "visible") ControlsVisibility.VISIBLE else ControlsVisibility.HIDDEN)
            } catch (e: Exception) {
                println("CyteZo: An exception occurred in pausePlayback method")
            }
        }
    }

    @ReactMethod
    fun closePlayback() {
        reactApplicationContext.runOnUiQueueThread {
            try {
                AppHolder.getInstance().playback().close()
            } catch (e: Exception) {
                println("CyteZo: An exception occurred in closePlayback method")
            }
        }
    }

    @ReactMethod
    fun showNotification(title: String, message: String, duration: Double = 3.0) {
        reactApplicationContext.runOnUiQueueThread {
            try {
                AppHolder.getInstance().showNotification(title, message, duration)
            } catch (e: Exception) {
                println("CyteZo: An exception occurred in showNotification method")
            }
        }
    }

    @ReactMethod
    fun disableInitialOnboarding() {
        reactApplicationContext.runOnUiQueueThread {
            try {
                // Like the other methods this runs later on the UI queue, so the JavaScript caller
                // cannot tell whether onboarding was disabled.
                AppHolder.getInstance().disableOnboarding()
            } catch (e: Exception) {
                println("CyteZo: An exception occurred in disableInitialOnboarding method")
            }
        }
    }
}
