package com.sydemex.dealstogo

import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp
import com.google.firebase.sessions.SessionLifecycleService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric builds Test<manifest application> when it exists. SoLoader finds no APK on a JVM, so
 * it is put in test mode before MainApplication.onCreate calls SoLoader.init.
 * Android creates the manifest's content providers before onCreate (FirebaseInitProvider starts
 * Firebase, in a new process each time); Robolectric 4.18 does not, so they are created here.
 * Robolectric binds a service with a null binder, which Firebase Sessions' client cannot use, so
 * its service is unbindable here and Sessions goes on without it.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        // Android always has a default handler for uncaught exceptions; without one, Crashlytics ends
        // the process, here the whole test run. This one prints them as the JVM would.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.print("Exception in thread \"${t.name}\" "); e.printStackTrace() }
        }
        // FirebaseApp keeps its instances statically across the applications built in one JVM, so
        // they are cleared before the providers start Firebase again.
        FirebaseApp.clearInstancesForTest()
        // This comes before the providers and super.onCreate, which are where Firebase Sessions
        // binds its service.
        shadowOf(this).declareComponentUnbindable(ComponentName(this, SessionLifecycleService::class.java))
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // super runs last, so that SoLoader's test mode and the providers are already in place.
        super.onCreate()
    }
}
