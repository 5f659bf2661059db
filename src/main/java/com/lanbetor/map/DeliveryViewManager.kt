/*
 * Registers the "DeliveryView" component with React Native, creates DeliveryView instances that
 * all share one ViewModelStore, and passes the currentLocation, truckLocation and interactable
 * props on to the view React hands in. When interactable is false, the map is disabled and taps on
 * it are sent to JS as an onMapTapped direct event. Marker taps are consumed, and dropping a view
 * runs its host-destroy teardown.
 */
package com.lanbetor.map

import android.annotation.SuppressLint
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.lanbetor.R

/**
 * One manager can create several views; the fields below hold only the most recently created one,
 * while props and map taps go to the view React passes in.
 */
class DeliveryViewManager : ViewGroupManager<RelativeLayout>(), GoogleMap.OnMarkerClickListener {

    private var mapView: MapView? = null
    private var mapLayoutView: DeliveryView? = null
    private var context: ThemedReactContext? = null
    /**
     * One store lasts as long as the manager and is handed to every view, so all views resolve the
     * same view model.
     */
    private var viewModelStore = ViewModelStore()

    @SuppressLint("PotentialBehaviorOverride")
    override fun createViewInstance(reactContext: ThemedReactContext): DeliveryView {
        mapLayoutView = DeliveryView(
            reactContext,
            viewModelStore = viewModelStore
        )
        mapView = mapLayoutView?.findViewById(R.id.map)
        context = reactContext
        mapView?.getMapAsync {
            it.setOnMarkerClickListener(this@DeliveryViewManager)
        }
        return mapLayoutView as DeliveryView
    }

    /**
     * Setting the click listener replaces any earlier one, so repeated false values don't stack
     * listeners.
     */
    private fun disableMapAndDetectTaps(map: GoogleMap, view: View) {
        // While disabled, map taps are reported to JS on the given view instead of moving the map.
        map.setOnMapClickListener {
            context?.let { reactContext ->
                fireToJS(reactContext, view)
            }
        }
        (view as? DeliveryView)?.disableMap()
    }

    private fun fireToJS(
        reactContext: ThemedReactContext,
        reactRelView: View,
    ) {
        val event: WritableMap = Arguments.createMap()
        // The payload is always the string "true", under the key message.
        event.putString("message", "true")
        // receiveEvent targets the view's React tag (its id) and must use the same event name as
        // the one registered in getExportedCustomDirectEventTypeConstants.
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            reactRelView.id,
            "onMapTapped",
            event
        )
    }

    /**
     * registrationName maps the native event name to the onMapTapped prop that JS listens on.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put(
                "onMapTapped", mapOf(
                    "registrationName" to "onMapTapped"
                )
            )
        }
    }

    @ReactProp(name = "currentLocation")
    fun setCurrentLocation(
        view: View,
        currentLocation: ReadableMap?
    ) {
        // A null prop is ignored, so the last stored location stays on the map.
        currentLocation?.let {
            (view as? DeliveryView)?.updateUserLocation(currentLocation)
        }
    }

    override fun getName(): String {
        return "DeliveryView"
    }

    override fun onDropViewInstance(view: RelativeLayout) {
        super.onDropViewInstance(view)
        // A dropped view is torn down as at host destroy, so the context lets go of it.
        (view as? DeliveryView)?.onHostDestroy()
    }

    /**
     * Returning true marks the tap as handled, so the map neither centres on the marker nor opens
     * its info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return true
    }

    @ReactProp(name = "interactable")
    fun setInteractable(view: View, interactable: Boolean) {
        // Re-enabling only turns gestures back on; the tap listener and the hidden button row set
        // while disabled stay as they were.
        view.findViewById<MapView>(R.id.map)?.getMapAsync {
            if (!interactable) {
                disableMapAndDetectTaps(it, view)
            } else {
                it.uiSettings.setAllGesturesEnabled(true)
            }
        }
    }

    @ReactProp(name = "truckLocation")
    fun setTruckLocation(view: View, truckLocation: ReadableMap?) {
        // As with currentLocation, a null prop is ignored, so the last truck position stays.
        truckLocation?.let {
            (view as? DeliveryView)?.updateDeliveryLocation(truckLocation)
        }
    }


}
