/*
 * Exposes hideSplash to JavaScript under the name RTGSplashScreen; it asks the current
 * MainActivity to dismiss its splash screen.
 */
package com.sydemex.dealstogo.splash

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.sydemex.dealstogo.MainActivity

class RTGSplashScreenModule(private var context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "RTGSplashScreen"
    }

    /**
     * The current activity must be a MainActivity. If it is null or of another type, the cast
     * throws.
     */
    @ReactMethod
    fun hideSplash() {
        (context.currentActivity as MainActivity).dismissSplash()
    }

    companion object {}
}
