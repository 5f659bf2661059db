/*
 * Shows a native Google map in a React Native screen, draws a pin for each store passed in, and
 * moves the camera to fit the pins, the selected store or the device's location. Data, selection
 * and button offset go into MapWrapperViewModel first, and LiveData observers on this view then
 * call updatePins, updateToSelectedItem or moveButton. Each of those fetches the GoogleMap through
 * getMapAsync before drawing. The map button asks for location permission, centers on the current
 * fix and reports it through MapActionListener.updateMapLocation. Host lifecycle events are passed
 * on to the MapView, and the destroyed flag stops pause and resume from reaching a MapView after
 * onDestroy.
 */
package com.lanbetor.map

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.CancellationTokenSource

import com.fullstory.FS

import com.lanbetor.R

/**
 * The view is its own ViewModelStoreOwner, so the view model lives in the store passed in, or in a
 * new store for each view when none is given.
 */
@SuppressLint("ViewConstructor")
class MapWrapperView(
    reactNativeContext: ThemedReactContext,
    mapActionListener: MapActionListener? = null,
    override val viewModelStore: ViewModelStore = ViewModelStore()
) : RelativeLayout(reactNativeContext), ViewModelStoreOwner, OnMapReadyCallback, LifecycleEventListener {
    private var mapActionListener: MapActionListener? = null
    private var reactContext: ThemedReactContext
    /**
     * Set only by disableMap, and read by updatePins, which then stops reserving 100 pixels at the
     * bottom when it fits the pins.
     */
    private var disabled: Boolean = false
    private lateinit var viewModel: MapWrapperViewModel
    private var mapView: MapView?
    private lateinit var mapButton: Button
    private lateinit var mapButtonWrapperView: LinearLayout
    private var destroyed: Boolean = false
    /**
     * Set when a permission request has been made, and cleared once centerView finds permission
     * granted; while it is true, onHostResume calls centerView again.
     */
    private var requestedPermission: Boolean = false
    private lateinit var storeDataObserver: Observer<List<StoreLocation>>
    private lateinit var selectedValObserver: Observer<String>
    private lateinit var offsetObserver: Observer<Int>
    /**
     * Becomes true only when a fit-to-pins animation finishes; until then a selection change
     * redraws the pins but leaves the camera where it is.
     */
    internal var pinsLoaded: Boolean = false

    init {
        this.reactContext = reactNativeContext
        inflate(reactNativeContext, R.layout.map_wrapper_view, this)
        this.mapActionListener = mapActionListener
        viewModel = ViewModelProvider(this)[MapWrapperViewModel::class.java]

        mapView = findViewById(R.id.rtg_map_component)
        mapButton = findViewById(R.id.mapButton)
        mapButtonWrapperView = findViewById(R.id.mapButtonWrapper)

        storeDataObserver = Observer<List<StoreLocation>> { updatePins(reactNativeContext, it) }

        selectedValObserver = Observer<String> { updateToSelectedItem(it) }

        offsetObserver = Observer { moveButton(it) }

        // If permission is still missing, centerView does nothing here; the location is fetched
        // when the host resumes after the permission dialog.
        mapButton.setOnClickListener {
            getLocationPermission(reactNativeContext)
            centerView(reactNativeContext)
        }

        // These observers are not tied to a lifecycle, so onHostDestroy has to remove them by
        // hand.
        viewModel.selectedValue.observeForever(selectedValObserver)
        viewModel.currentData.observeForever(storeDataObserver)
        // The MapView must get onCreate before getMapAsync and the lifecycle calls forwarded
        // below.
        mapView?.onCreate(Bundle())
        mapView?.getMapAsync(this)
        reactNativeContext.addLifecycleEventListener(this)
    }

    // Re-measures and lays out the view with its current size.
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(
                width,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                height, MeasureSpec.EXACTLY
            )
        )
        layout(left, top, right, bottom)
    }

    /**
     * Asks only when fine and coarse location are both denied; requestedPermission is set even
     * when there is no current activity to ask from.
     */
    private fun getLocationPermission(context: ThemedReactContext) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestedPermission = true
            context.currentActivity?.let {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                )
            }

        }
    }

    /**
     * Returns before clearing the map if either pin drawable fails to load, so the previous
     * markers stay visible.
     */
    private fun renderPins(context: Context, storeList: List<StoreLocation>, googleMap: GoogleMap) {
        val pinDrawable =
            AppCompatResources.getDrawable(context, R.drawable.ko_pin)
        val pinBitmap = pinDrawable?.toBitmap() ?: return
        val selectedPinDrawable =
            AppCompatResources.getDrawable(context, R.drawable.ko_pin_selected)
        val selectedPinBitmap: Bitmap = selectedPinDrawable?.toBitmap() ?: return

        googleMap.clear()
        val newList: MutableList<Marker> = mutableListOf()
        storeList.forEach {
            val pinIcon: Bitmap

            // A store whose number equals the current selection gets the selected icon; while
            // nothing is selected, every store gets the plain icon.
            if (it.storeNumber == viewModel.selectedValue.value) {
                pinIcon = selectedPinBitmap
            } else {
                pinIcon = pinBitmap
            }

            val marker: Marker? = googleMap.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(pinIcon))
                    .position(LatLng(it.latitude, it.longitude))
            )

            // The tag keeps the store number on each marker, and only markers the map actually
            // created are passed to setMarkers.
            marker?.tag = it.storeNumber
            marker?.let { it1 -> newList.add(it1) }
        }
        viewModel.setMarkers(newList)
    }

    private fun requestNewMapData(location: Location) {
        mapActionListener?.updateMapLocation(RTGLocation(location.latitude, location.longitude))
    }

    private fun updatePins(context: Context, storeList: List<StoreLocation>) {
        if (mapView == null) {
            return
        }
        this.mapView?.getMapAsync { googleMap ->
            renderPins(context, storeList, googleMap)
            val builder = LatLngBounds.Builder()

            // Falls back to a fixed point at zoom 5 when there are no markers or the map has no
            // width yet, since fitting bounds needs a nonzero size.
            if (viewModel.currentMarkers.isEmpty() || mapView!!.width == 0) {
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            FALLBACK_LATITUDE,
                            FALLBACK_LONGITUDE
                        ), 5f
                    )
                )
            } else {
                viewModel.currentMarkers.forEach {
                    builder.include(it.position)
                }
                val bounds = builder.build()
                // For a 1080 by 1920 pixel map that is not disabled, the pins are fitted into a
                // 1080 by 1820 area with 70 pixels of padding.
                val bottomOffset = if (disabled) 0 else 100
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    mapView!!.width,
                    mapView!!.height - bottomOffset,
                    70
                )
                // A cancelled animation is only logged, so pinsLoaded stays false and selections
                // still do not move the camera.
                googleMap.animateCamera(cameraUpdate, 600, object : GoogleMap.CancelableCallback {
                    override fun onCancel() {
                        FS.log_d("StoreMap", "Animation Cancelled")
                    }

                    override fun onFinish() {
                        pinsLoaded = true
                    }
                })
            }
        }
    }

    /**
     * Redraws every pin so the selected icon moves to the new store, and stops there if that store
     * number has no coordinates.
     */
    private fun updateToSelectedItem(locationNumber: String) {
        this.mapView?.getMapAsync { googleMap ->
            renderPins(reactContext, viewModel.currentStoreList, googleMap)
            val selCoord: StoreLocation? = viewModel.getSelectedCoordinates(locationNumber)
            selCoord ?: return@getMapAsync
            if (pinsLoaded) {

                // The camera keeps its current zoom and only pans to the selected store.
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    LatLng(selCoord.latitude, selCoord.longitude), googleMap.cameraPosition.zoom
                )
                googleMap.animateCamera(cameraUpdate, 600, null)
            }
        }
    }

    /**
     * Needs a current activity for the location client; either fine or coarse permission is enough
     * to ask for one high-accuracy fix.
     */
    @SuppressLint("MissingPermission")
    fun centerView(context: ThemedReactContext) {
        val activity = context.currentActivity ?: return
        val fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(activity)

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            requestedPermission = false
            val task = fusedLocationClient.getCurrentLocation(
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                CancellationTokenSource().token
            )
            task.addOnSuccessListener {
                // A null fix leaves the camera unmoved and sends nothing to the listener.
                if (it != null) {
                    mapView?.getMapAsync { googleMap ->
                        googleMap.isMyLocationEnabled = true
                        val cameraUpdate =
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(it.latitude, it.longitude), googleMap.cameraPosition.zoom
                            )
                        googleMap.animateCamera(cameraUpdate, 600, null)
                        // The new location is sent to the listener right after the pan starts,
                        // without waiting for the animation to end.
                        requestNewMapData(it)
                    }
                }
            }
        }
    }

    /**
     * Hides the location button and turns off all gestures; disabled also changes how later pin
     * updates are framed.
     */
    fun disableMap() {
        disabled = true
        mapButtonWrapperView.visibility = View.GONE
        mapView?.getMapAsync { googleMap ->
            googleMap.uiSettings.isMyLocationButtonEnabled = false
            googleMap.uiSettings.setAllGesturesEnabled(false)
        }
    }

    /**
     * Runs on the activity's UI thread and does nothing when no activity is current; the offset
     * becomes the bottom margin in pixels.
     */
    fun moveButton(offset: Int) {
        reactContext.currentActivity?.runOnUiThread {
            val mapButtonWrapperViewParams =
                mapButtonWrapperView.layoutParams as LayoutParams
            mapButtonWrapperViewParams.bottomMargin = offset
            mapButtonWrapperView.layoutParams = mapButtonWrapperViewParams
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The offset observer is registered only once the view is attached to a window.
        viewModel.currentButtonOffset.observeForever(offsetObserver)
    }

    /**
     * Calls onDestroy on the map at most once, then detaches the data and selection observers and
     * stops listening to host events.
     */
    override fun onHostDestroy() {
        if (!destroyed) {
            mapView?.onDestroy()
            destroyed = true
        }
        viewModel.currentData.removeObserver(storeDataObserver)
        viewModel.selectedValue.removeObserver(selectedValObserver)
        reactContext.removeLifecycleEventListener(this)
    }

    override fun onHostPause() {
        if (!destroyed) {
            mapView?.onPause()
        }
    }

    override fun onHostResume() {
        // After destroy, or without a map view, resume is ignored.
        if (destroyed || mapView == null) return
        mapView?.onResume()

        // This is the retry for a button press made before permission was granted.
        if (requestedPermission) {
            centerView(reactContext)
        }
    }

    @SuppressLint("PotentialBehaviorOverride")
    override fun onMapReady(googleMap: GoogleMap) {
        // Zoom is held between 4 and 12, so the fallback zoom of 5 and the current zoom kept on
        // pans both stay within range.
        googleMap.setMinZoomPreference(4f)
        googleMap.setMaxZoomPreference(12f)
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = false

        val context = reactContext
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The built-in location button was turned off above; the map button in the layout
            // takes its place.
            googleMap.isMyLocationEnabled = true
        }
    }

    override fun requestLayout() {
        super.requestLayout()
        // Each layout request queues a full measure and layout at the current size on this view's
        // message queue.
        post(measureAndLayout)
    }

    /**
     * Rows go to the view model, which posts the store list that updatePins observes.
     */
    fun updateData(data: ReadableArray) {
        viewModel.updateData(data)
    }

    /**
     * Goes through the view model so that moveButton runs only through the observer added in
     * onAttachedToWindow.
     */
    fun updateOffset(offset: Int) {
        viewModel.updateButtonOffset(offset)
    }

    fun updateSelected(selectedVal: String) {
        viewModel.setSelected(selectedVal)
    }

    companion object {
        /**
         * The request code is passed with the permission request; this class does not read the
         * result.
         */
        private const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1
        /**
         * With no pins, or before the map has a width, the camera is centered on these coordinates
         * at zoom 5.
         */
        private const val FALLBACK_LATITUDE = 35.1495
        private const val FALLBACK_LONGITUDE = -90.0490
    }
}
