package com.sydemex.dealstogo

import com.facebook.soloader.SoLoader

/**
 * Robolectric builds Test<manifest application> when it exists. SoLoader finds no APK on a JVM, so
 * it is put in test mode before MainApplication.onCreate calls SoLoader.init.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
