/*
 * Hosts a Google MapView inside a React Native view and draws a truck pin and a user pin, whose
 * positions are kept in a view model resolved from the store the view is given. Construction
 * inflates the layout, registers for host lifecycle events and starts the map asynchronously.
 * onMapReady sets the zoom limits and UI flags, and the map-loaded callback then sets mapLoaded
 * and draws the first pins. Location updates from the manager are stored first and redrawn only
 * once mapLoaded is true, so updates that arrive earlier are drawn by that callback. Host pause,
 * resume and destroy are passed on to the MapView until destroyed is set.
 */
package com.lanbetor.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.lanbetor.R

/**
 * The constructor takes a React context and a view model store instead of the standard view
 * signature, so this view can't be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class DeliveryView(
    private var reactNativeContext: ThemedReactContext,
    private var mapActionListener: MapActionListener? = null,
    override val viewModelStore: ViewModelStore
) :
    RelativeLayout(reactNativeContext), ViewModelStoreOwner, OnMapReadyCallback, LifecycleEventListener {

    /**
     * Resolved from viewModelStore, so views given the same store by the manager get the same
     * MapWrapperViewModel instance and share their locations.
     */
    private lateinit var viewModel: MapWrapperViewModel

    private var mapView: MapView? = null

    private lateinit var mapButtonWrapperView: LinearLayout

    /**
     * Set once the MapView has been destroyed; after that, pause and resume are no longer passed
     * on and destroy is not repeated.
     */
    private var destroyed = false

    /**
     * Stays false until the map-loaded callback runs; until then, location updates are stored but
     * no pins are drawn.
     */
    private var mapLoaded = false

    init {
        // Inflating with this view as root attaches the layout's children, which is what lets the
        // findViewById calls below find the map and the button row.
        inflate(reactNativeContext, R.layout.layout_delivery_map, this)
        reactNativeContext.addLifecycleEventListener(this)
        viewModel = ViewModelProvider(this)[MapWrapperViewModel::class.java]
        with(this) {
            mapView = findViewById(R.id.map)
            mapButtonWrapperView = findViewById(R.id.mapButtonsWrapper)
            with(mapButtonWrapperView) {
                visibility = GONE
            }
            destroyed = false
        }
        // MapView needs its lifecycle calls passed on by its host, starting with onCreate; an
        // empty Bundle means there is no saved state to restore, and getMapAsync(this) leads to
        // onMapReady.
        mapView?.onCreate(Bundle())
        mapView?.getMapAsync(this)
    }

    private fun renderDeliveryPins(context: Context) {
        // Both drawables are turned into bitmaps before the map is requested; if either drawable
        // or the MapView is missing, nothing is drawn and the old pins stay.
        AppCompatResources.getDrawable(context, R.drawable.ic_delivery)?.let { userDrawable ->
            val userBitmap = userDrawable.toBitmap() ?: return
            AppCompatResources.getDrawable(context, R.drawable.ic_truck)?.let { truckDrawable ->
                val truckBitmap = truckDrawable.toBitmap() ?: return
                val unwrappedMapView = mapView ?: return
                unwrappedMapView.getMapAsync { map ->
                    val builder = LatLngBounds.Builder()
                    // A zero width means the view has not been laid out yet, and newLatLngBounds
                    // below needs a real size, so this draw is skipped.
                    if (unwrappedMapView.width == 0) {
                        return@getMapAsync
                    }
                    // Clearing removes every earlier marker, so each call redraws from the view
                    // model's state without stacking duplicate pins.
                    map.clear()
                    viewModel.truckLocation.value?.let {
                        map.addMarker(
                            MarkerOptions().icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    truckBitmap
                                )
                            ).position(LatLng(it.latitude, it.longitude))
                        )?.position
                            ?.let { latlng -> builder.include(latlng) }
                    }

                    viewModel.userLocation.value?.let {
                        map.addMarker(
                            MarkerOptions().icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    userBitmap
                                )
                            ).position(
                                LatLng(it.latitude, it.longitude)
                            )
                        )?.position
                            ?.let { latlng -> builder.include(latlng) }
                    }


                    // An empty bounds builder has nothing to span, so the camera waits until JS
                    // has sent a location.
                    if (viewModel.truckLocation.value == null && viewModel.userLocation.value == null) {
                        return@getMapAsync
                    }
                    // With only the truck at (40.0, -74.0), the bounds shrink to that single
                    // point, the camera centres there, and the zoom is capped at 12 by the max
                    // preference; with both pins, 150 px of padding is kept inside the view's
                    // width and height.
                    val bounds = builder.build()
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        unwrappedMapView.width,
                        unwrappedMapView.height,
                        150
                    )
                    // The camera jumps without animation on every redraw.
                    map.moveCamera(cameraUpdate)
                }
            }
        }
    }

    /**
     * Hides the button row and turns off the my-location button and all gestures; the manager
     * calls this when the interactable prop is false.
     */
    fun disableMap() {
        with(mapButtonWrapperView) {
            visibility = GONE
        }
        mapView?.getMapAsync {
            it.uiSettings.isMyLocationButtonEnabled = false
            it.uiSettings.setAllGesturesEnabled(false)
        }
    }

    /**
     * The manager's onDropViewInstance also calls this, so the destroyed flag keeps
     * MapView.onDestroy to a single call, while the listener is removed on every call.
     */
    override fun onHostDestroy() {
        if (!destroyed) {
            mapView?.onDestroy()
            destroyed = true
        }
        reactNativeContext.removeLifecycleEventListener(this)
    }

    override fun onHostPause() {
        if (!destroyed) {
            mapView?.onPause()
        }
    }

    override fun onHostResume() {
        if (!destroyed) {
            mapView?.onResume()
        }
    }

    @SuppressLint("PotentialBehaviorOverride")
    override fun onMapReady(map: GoogleMap) {
        // Zoom is kept between 8 and 12, which also limits how far the bounds fit in
        // renderDeliveryPins can zoom.
        map.setMinZoomPreference(8f)
        map.setMaxZoomPreference(12f)
        map.uiSettings.isMapToolbarEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = false
        if ((
                ActivityCompat.checkSelfPermission(
                    reactNativeContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                    == PackageManager.PERMISSION_GRANTED) && (
                ActivityCompat.checkSelfPermission(
                    reactNativeContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                    == PackageManager.PERMISSION_GRANTED)
        ) {
            map.isMyLocationEnabled = false
        }
        // Runs once the map has finished rendering; drawing here picks up any locations stored
        // before the map was ready.
        map.setOnMapLoadedCallback {
            mapLoaded = true
            renderDeliveryPins(
                reactNativeContext
            )
        }
    }

    /**
     * Locations go through the view model; once the map has loaded, the pins are drawn again.
     */
    fun updateDeliveryLocation(deliveryLocation: ReadableMap) {
        viewModel.setTruckLocation(deliveryLocation)
        if (mapLoaded) renderDeliveryPins(reactNativeContext)
    }

    fun updateUserLocation(userLocation: ReadableMap) {
        viewModel.setCurrentLocation(userLocation)
        if (mapLoaded) renderDeliveryPins(reactNativeContext)
    }

}
