/*
 * Robolectric tests for MapViewManager and DeliveryViewManager, run against FakeMap: ShadowMapView
 * hands out FakeMap.current's GoogleMap, and ShadowLocationServices answers with FakeMap.fix. A
 * BridgeReactContext subclass sends JS events into a list and mirrors its lifecycle listeners.
 * Each test creates a view, lays it out at 1080×1920 and applies props through updateProperties.
 * It then fires the listeners FakeMap stored (marker click, map click, map loaded) and checks the
 * pins, the camera updates and the UI settings the map received.
 */
package com.lanbetor.map

import android.Manifest
import android.app.Activity
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.lanbetor.R
import com.lanbetor.ShadowArguments
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMapView::class, ShadowArguments::class, ShadowLocationServices::class])
class MapViewsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each event is stored as (view tag, event name, body as a map).
     */
    private val events = mutableListOf<Triple<Int, String, Map<String, Any?>>>()
    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
            // The cast holds because ShadowArguments makes createMap return a JavaOnlyMap.
            events += Triple(targetTag, eventName, (params as JavaOnlyMap).toHashMap())
        }
        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }
    /**
     * Mirrors what views register, so a test can check that dropping a view unregisters it.
     */
    private val listeners = mutableSetOf<LifecycleEventListener>()
    private val react = object : BridgeReactContext(app) {
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)!!
        // Calls super so the real registration stays in place and onHostResume still reaches the
        // listener.
        override fun addLifecycleEventListener(listener: LifecycleEventListener) { listeners += listener; super.addLifecycleEventListener(listener) }
        override fun removeLifecycleEventListener(listener: LifecycleEventListener) { listeners -= listener; super.removeLifecycleEventListener(listener) }
    }
    private lateinit var map: FakeMap

    @Before
    fun setUp() {
        // Sets up the feature flags before any view is created.
        ReactNativeFeatureFlagsForTests.setUp()
        // The FakeMap constructor sets FakeMap.current and installs the factory delegates, so it
        // must run before create, since getMapAsync reads current.
        map = FakeMap()
    }

    /** As React Native does: create the view with its tag, lay it out, then apply props. */
    private fun <T : View> create(manager: ViewManager<T, *>, tag: Int): T =
        manager.createView(tag, ThemedReactContext(react, app), null, null, JSResponderHandler()).also {
            // Exact measure specs, so the camera fit sees a 1080×1920 view.
            it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1080, 1920)
        }

    /**
     * Props are passed as alternating keys and values, for example "stores", stores(),
     * "currentStore", "102".
     */
    private fun <T : View> ViewManager<T, *>.props(view: T, vararg kv: Any?) =
        updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*kv)))

    /**
     * Pins are told apart by icon width, as the bitmap built from each drawable.
     */
    private fun width(drawable: Int) = AppCompatResources.getDrawable(app, drawable)!!.toBitmap().width

    // The bridge's ReadableNativeArray hands its maps out of toArrayList() as HashMaps.
    private fun stores() = JavaOnlyArray.from(listOf(
        hashMapOf("latitude" to 35.1, "longitude" to -90.0, "storeNumber" to "101"),
        hashMapOf("latitude" to 35.5, "longitude" to -89.5, "storeNumber" to "102"),
        hashMapOf("latitude" to 34.9, "longitude" to -90.3, "storeNumber" to "103"),
    ))

    /**
     * Returns the tags of pins whose icon has the selected drawable's width; this relies on that
     * width differing from the normal pin's.
     */
    private fun selected() = map.pins.filter { it.icon.width == width(R.drawable.ko_pin_selected) }.map { it.tag }

    @Test
    fun storesBecomePinsWithTheCurrentStoreSelectedAndTheCameraFitted() {
        val manager = MapViewManager()
        val view = create(manager, 7)
        manager.props(view, "stores", stores(), "currentStore", "102")

        // Pins keep the order of the array, and each pin's tag is its store number.
        assertEquals(listOf("101", "102", "103"), map.pins.map { it.tag })
        assertEquals(LatLng(35.5, -89.5), map.pins[1].position)
        assertEquals(listOf("102"), selected())
        assertEquals(width(R.drawable.ko_pin), map.pins[0].icon.width)
        // FakeMap records each camera update as [factory method, arguments...]; for
        // newLatLngBoundsWithSize the arguments are the bounds, width, height and padding.
        val fit = map.cameras.first { it[0] == "newLatLngBoundsWithSize" }
        val bounds = fit[1] as LatLngBounds
        assertTrue(map.pins.all { bounds.contains(it.position) })
        // Full width, height less the 100 px kept for the location button, 70 px padding.
        assertEquals(listOf(1080, 1820, 70), fit.drop(2))
        // FakeMap's settings keep the first argument of each call to an unhandled method, keyed by
        // the method's name.
        assertEquals(4f, map.settings["setMinZoomPreference"])
        assertEquals(12f, map.settings["setMaxZoomPreference"])
    }

    @Test
    fun aPinTapSendsItsStoreNumberAndSelectsIt() {
        val manager = MapViewManager()
        val view = create(manager, 7)
        manager.props(view, "stores", stores(), "currentStore", "101")

        val pin = map.pins.first { it.tag == "103" }
        // zzb here is the marker-click callback, and its true result means the click was consumed.
        assertTrue(map.markerClick!!.zzb(pin.delegate)) // the map reports a marker click
        assertEquals(Triple(7, "onPinTapped", mapOf<String, Any?>("message" to "103")), events.single())
        assertEquals(listOf("103"), selected())
        // The tapped store's position is centered at zoom 9.
        assertEquals(listOf("newLatLngZoom", LatLng(34.9, -90.3), 9f), map.cameras.last())
    }

    @Test
    fun aMapThatIsNotInteractableReportsEveryTapAsAMapTap() {
        val manager = MapViewManager()
        val view = create(manager, 7)
        manager.props(view, "stores", stores(), "interactable", false)

        // With interactable false, all gestures are turned off and the location button's wrapper
        // is hidden.
        assertEquals(false, map.settings["setAllGesturesEnabled"])
        assertEquals(View.GONE, view.findViewById<View>(R.id.mapButtonWrapper).visibility)
        map.mapClick!!.zzb(LatLng(35.0, -90.0))
        map.markerClick!!.zzb(map.pins[0].delegate)
        val tap = Triple(7, "onMapTapped", mapOf<String, Any?>("message" to "true"))
        // Even the marker tap comes back as onMapTapped with "true", not as onPinTapped.
        assertEquals(listOf(tap, tap), events)
    }

    @Test
    fun theLocationButtonAsksForPermissionThenSendsTheFix() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Makes the activity current so the location button can request permissions through it.
        react.onHostResume(activity)
        val manager = MapViewManager()
        val view = create(manager, 7)
        // Set before the click, since the fake location client returns whatever fix holds when it
        // is asked.
        FakeMap.fix = Location("fused").apply { latitude = 35.2; longitude = -89.9 }

        view.findViewById<Button>(R.id.mapButton).performClick()
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // Nothing is sent while the permission request is still open.
        assertTrue(events.isEmpty())

        // The user allows it; the activity resumes after the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The pause and resume act as the permission dialog closing; the view's lifecycle listener
        // reacts on resume.
        react.onHostPause()
        react.onHostResume(activity)
        // Runs work posted to the main looper so the location result is delivered.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            Triple(7, "onNewLocationRequested", mapOf<String, Any?>("latitude" to 35.2, "longitude" to -89.9)),
            events.single()
        )
        // After the grant, the my-location layer is on and the camera moves to the fix at zoom 9.
        assertEquals(true, map.settings["setMyLocationEnabled"])
        assertEquals(listOf("newLatLngZoom", LatLng(35.2, -89.9), 9f), map.cameras.last())
    }

    @Test
    fun deliveryPinsAreDrawnWhenTheMapHasLoadedAndTapsReportedWhenNotInteractable() {
        val manager = DeliveryViewManager()
        val view = create(manager, 9)
        manager.props(
            view,
            "currentLocation", JavaOnlyMap.of("latitude", 35.0, "longitude", -90.0),
            "truckLocation", JavaOnlyMap.of("latitude", 35.3, "longitude", -89.8),
            "interactable", false,
        )
        // zzb on the stored loaded callback acts as the map finishing its load.
        map.loaded!!.zzb() // the map has loaded

        // The truck pin is added before the current-location pin.
        assertEquals(listOf(LatLng(35.3, -89.8), LatLng(35.0, -90.0)), map.pins.map { it.position })
        assertEquals(listOf(width(R.drawable.ic_truck), width(R.drawable.ic_delivery)), map.pins.map { it.icon.width })
        val fit = map.cameras.single()
        assertEquals("newLatLngBoundsWithSize", fit[0])
        assertTrue(map.pins.all { (fit[1] as LatLngBounds).contains(it.position) })
        // The delivery fit uses the full 1920 height with 150 px padding, unlike the store map's
        // 1820 and 70.
        assertEquals(listOf(1080, 1920, 150), fit.drop(2))

        map.mapClick!!.zzb(LatLng(35.0, -90.0))
        assertEquals(listOf(Triple(9, "onMapTapped", mapOf<String, Any?>("message" to "true"))), events)
    }

    @Test
    fun aDeliveryMapLoadedBeforeAnyLocationDrawsEachOneThatComes() {
        val manager = DeliveryViewManager()
        val view = create(manager, 9)
        // Loading before any location gives no pins yet.
        map.loaded!!.zzb()
        assertTrue(map.pins.isEmpty())

        manager.props(view, "truckLocation", JavaOnlyMap.of("latitude", 35.3, "longitude", -89.8))
        // A second truck location replaces the first, so only one pin remains.
        manager.props(view, "truckLocation", JavaOnlyMap.of("latitude", 35.4, "longitude", -89.7))
        assertEquals(listOf(LatLng(35.4, -89.7)), map.pins.map { it.position })
    }

    @Test
    fun aClearedCurrentStoreSelectsNoPin() {
        val manager = MapViewManager()
        val view = create(manager, 7)
        manager.props(view, "stores", stores(), "currentStore", "102")
        // A null currentStore clears the selection while the pins stay.
        manager.props(view, "currentStore", null)
        assertEquals(emptyList<Any?>(), selected())
    }

    @Test
    fun droppedMapsLetGoOfTheContext() {
        val stores = MapViewManager()
        val delivery = DeliveryViewManager()
        val views = listOf(create(stores, 7), create(delivery, 9))
        // Each created view is itself the lifecycle listener it registers.
        assertEquals(views.toSet(), listeners)

        stores.onDropViewInstance(views[0])
        delivery.onDropViewInstance(views[1])
        // Dropping each view removes its listener, so the context no longer holds the views.
        assertTrue(listeners.isEmpty())
    }
}
