/*
 * Sets up the React Native host: it loads the "index" JS module with Hermes on, developer support
 * off and the new architecture off, and it adds ChatPackage to the autolinked packages. reactHost
 * is built from that host. FS.init runs in attachBaseContext before the base context is attached,
 * and SoLoader is initialized in onCreate after super.
 */
package com.sydemex.dealstogo

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.fullstory.FS
import chatbridge.ChatPackage

open class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override val isHermesEnabled: Boolean? = true

            override fun getUseDeveloperSupport(): Boolean = false

            override fun getJSMainModuleName(): String = "index"

            override fun getPackages(): List<ReactPackage> {
                // Inside the anonymous host, this is the host itself, not the application, so
                // PackageList reads its packages from the host.
                val packages: ArrayList<ReactPackage> = PackageList(this).packages
                // Add our ChatPackage
                packages.add(ChatPackage())
                return packages
            }

            override val isNewArchEnabled: Boolean = false
    }

    override fun attachBaseContext(base: Context) {
        FS.init(this, base)
        super.attachBaseContext(base)
    }

    /**
     * The getter runs on every read and passes the same reactNativeHost each time.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, OpenSourceMergedSoMapping)
    }
}
