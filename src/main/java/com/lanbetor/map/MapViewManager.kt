/*
 * Registers the "MapView" component, creates MapWrapperView instances, and acts as their
 * MapActionListener. Each prop setter first records the view React hands in as mapLayoutView, and
 * later work such as marker taps, map taps and location requests goes through that recorded view.
 * So, with several views, events follow whichever view was created or got a prop most recently. A
 * marker tap either selects the store and reports onPinTapped, or, when the map is not
 * interactable, reports onMapTapped. updateMapLocation forwards a location as
 * onNewLocationRequested.
 */
package com.lanbetor.map

import android.annotation.SuppressLint
import android.view.View
import android.widget.RelativeLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.lanbetor.R

class MapViewManager : ViewGroupManager<RelativeLayout>(), GoogleMap.OnMarkerClickListener, MapActionListener {

    /**
     * One flag for the whole manager, set by the last interactable prop and read by onMarkerClick.
     */
    private var interactable = true
    private var mapView: MapView? = null
    private var mapLayoutView: MapWrapperView? = null
    private var context: ThemedReactContext? = null

    companion object {

        /**
         * These names must match the keys registered in getExportedCustomDirectEventTypeConstants,
         * since that is how JS receives them.
         */
        private const val NEW_LOCATION_REQUESTED_EVENT = "onNewLocationRequested"
        private const val PIN_TAPPED_EVENT = "onPinTapped"
        private const val MAP_TAPPED_EVENT = "onMapTapped"
        private const val REGISTRATION_NAME = "registrationName"
        private const val GENERAL_KEY = "message"
        private const val LATITUDE_KEY = "latitude"
        private const val LONGITUDE_KEY = "longitude"

    }

    /**
     * A null array is ignored; otherwise the stores go to the recorded view's updateData.
     */
    @ReactProp(name = "stores")
    fun setStores(view: View, stores: ReadableArray?) {
        if (view is MapWrapperView) {
            mapLayoutView = view
        }
        stores?.let {
            mapLayoutView?.updateData(it)
        }
    }

    @SuppressLint("PotentialBehaviorOverride")
    override fun createViewInstance(reactContext: ThemedReactContext): MapWrapperView {
        // The manager passes itself as the view's MapActionListener, which is how
        // updateMapLocation below gets called.
        mapLayoutView = MapWrapperView(
            reactContext,
            this
        )
        mapView = mapLayoutView?.findViewById(R.id.rtg_map_component)
        context = reactContext
        mapView?.getMapAsync {
            it.setOnMarkerClickListener(this@MapViewManager)
        }
        return mapLayoutView as MapWrapperView
    }

    /**
     * The offset becomes the bottom margin of the map's button row, so the button can be lifted
     * above content drawn over the map.
     */
    @ReactProp(name = "buttonOffset")
    fun setButtonOffset(view: View, offset: Int?) {
        if (view is MapWrapperView) {
            mapLayoutView = view
        }
        offset?.let {
            mapLayoutView?.updateOffset(it)
        }
    }

    /**
     * Map taps are reported on the given view, and disabling acts on mapLayoutView;
     * setInteractable passes that same recorded view in.
     */
    private fun disableMapAndDetectTaps(map: GoogleMap, view: MapWrapperView?) {
        map.setOnMapClickListener {
            view?.run {
                this@MapViewManager.context?.run {
                    fireToJS("true", MAP_TAPPED_EVENT, this, view)
                }


            }
        }
        mapLayoutView?.disableMap()
    }

    /**
     * Every event carries its value as a string under the message key, for example a store number
     * for onPinTapped.
     */
    private fun fireToJS(value : String, eventName: String, reactContext: ThemedReactContext, reactRelView: View) {
        val event: WritableMap = Arguments.createMap()
        event.putString(GENERAL_KEY, value)
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            reactRelView.id,
            eventName,
            event
        )
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put(
                PIN_TAPPED_EVENT, mapOf(
                    REGISTRATION_NAME to PIN_TAPPED_EVENT
                )
            )
            put(
                MAP_TAPPED_EVENT, mapOf(
                    REGISTRATION_NAME to MAP_TAPPED_EVENT
                )
            )
            put(
                NEW_LOCATION_REQUESTED_EVENT, mapOf(
                    REGISTRATION_NAME to NEW_LOCATION_REQUESTED_EVENT
                )
            )
        }
    }

    override fun getName(): String {
        return "MapView"
    }

    override fun onDropViewInstance(view: RelativeLayout) {
        super.onDropViewInstance(view)
        // A dropped view is torn down as at host destroy, so the context lets go of it.
        (view as? MapWrapperView)?.onHostDestroy()
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // The info window is hidden first, so tapping a pin never leaves it open, whichever path
        // follows.
        marker.hideInfoWindow()
        // With no context, meaning no view has been created yet, the tap is still consumed and
        // nothing is reported.
        context?.let { reactContext ->
            if (!interactable) {
                mapLayoutView?.run {
                    fireToJS("true", MAP_TAPPED_EVENT, reactContext, this)
                }
                return true
            }
            // The marker's tag, its store number, doubles as the store key for selection and as
            // the pin tap payload sent to JS.
            mapLayoutView?.updateSelected(marker.tag.toString())
            mapLayoutView?.run {
                fireToJS(marker.tag.toString(), PIN_TAPPED_EVENT, reactContext, this)
            }
        }
        return true
    }

    @ReactProp(name = "interactable")
    fun setInteractable(view: View, interactable: Boolean) {
        if (view is MapWrapperView) {
            mapLayoutView = view
        }
        // The map is looked up again in the view just recorded, so the listener and gesture
        // settings apply to that view's map.
        mapView = mapLayoutView?.findViewById(R.id.rtg_map_component)
        // Stored before the async map call, so onMarkerClick sees the new value even before the
        // map is ready.
        this.interactable = interactable
        mapView?.getMapAsync {
            if (!interactable) {
                disableMapAndDetectTaps(it, mapLayoutView)
            } else {
                it.uiSettings.setAllGesturesEnabled(true)
            }
        }
    }

    @ReactProp(name = "currentStore")
    fun setCurrentStore(view: View, currentStore: String?) {
        if (view is MapWrapperView) {
            mapLayoutView = view
        }
        // A cleared store (null) selects no pin.
        mapLayoutView?.updateSelected(currentStore ?: "")
    }

    /**
     * A location of (33.7, -84.4) becomes the event {latitude: 33.7, longitude: -84.4} under
     * onNewLocationRequested; if there is no recorded view or context, nothing is sent.
     */
    override fun updateMapLocation(location: RTGLocation) {
        val event: WritableMap = Arguments.createMap()
        event.putDouble(LATITUDE_KEY, location.latitude)
        event.putDouble(LONGITUDE_KEY, location.longitude)
        mapLayoutView?.run {
            this@MapViewManager.context?.run {
                getJSModule(RCTEventEmitter::class.java)?.run {
                    receiveEvent(
                        id,
                        NEW_LOCATION_REQUESTED_EVENT,
                        event
                    )
                }
            }
        }
    }


}
