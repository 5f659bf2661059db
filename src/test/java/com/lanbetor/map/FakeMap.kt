package com.lanbetor.map

import android.app.Activity
import android.graphics.Bitmap
import android.location.Location
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzah
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.internal.zzan
import com.google.android.gms.maps.internal.zzap
import com.google.android.gms.maps.internal.zzav
import com.google.android.gms.maps.internal.zzd
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/** Implements a Play services binder interface with [answer]; unanswered calls return the type's zero. */
@Suppress("UNCHECKED_CAST")
fun <T> binder(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
        val a: Array<Any?> = args ?: arrayOf()
        // hashCode, equals and toString are answered here by identity, so proxies can go in sets
        // and maps without calling answer.
        when (m.name) {
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === a[0]
            "toString", "asBinder" -> null
            else -> answer(m.name, a).takeIf { it != Unit } ?: when (m.returnType) {
                // A proxy cannot return null for a primitive return type, so unanswered calls give
                // that type's zero; Unit from an assigning branch also counts as no answer.
                java.lang.Boolean.TYPE -> false
                java.lang.Float.TYPE -> 0f
                java.lang.Integer.TYPE -> 0
                else -> null
            }
        }
    } as T

/**
 * The map side of play-services-maps, which needs Google Play services' renderer: a GoogleMap built on
 * its public IGoogleMapDelegate constructor that keeps the markers, camera moves, settings and
 * listeners the code hands it. Camera updates and pin icons are what CameraUpdateFactory and
 * BitmapDescriptorFactory make once MapsInitializer has given them their delegates.
 */
class FakeMap {
    class Pin(val position: LatLng, val icon: Bitmap) {
        var tag: Any? = null
        /**
         * addMarker returns this delegate; the GoogleMap Marker wraps it, so tags set on the
         * Marker land in this Pin.
         */
        val delegate: zzah = binder(zzah::class.java) { name, a ->
            when (name) {
                "zzj" -> position // getPosition
                "zzi" -> ObjectWrapper.wrap(tag!!) // getTag
                "zzz" -> { tag = ObjectWrapper.unwrap(a[0] as IObjectWrapper) } // setTag
                else -> null
            }
        }
    }

    /**
     * Pins are kept in the order addMarker was called; "clear" empties the list.
     */
    val pins = mutableListOf<Pin>()
    /** Each camera update as [factory method, its arguments...]. */
    val cameras = mutableListOf<List<Any?>>()
    /**
     * Keyed by method name with only the first argument, so a later call with the same name
     * overwrites the earlier value.
     */
    val settings = mutableMapOf<String, Any?>()
    var mapClick: zzan? = null
    var markerClick: zzav? = null
    var loaded: zzap? = null

    private val ui = binder(IUiSettingsDelegate::class.java) { name, a -> settings[name] = a.firstOrNull() }
    /**
     * Camera updates reach the map as wrapped lists, made by the factory delegate registered in
     * init.
     */
    private fun camera(w: Any?) = ObjectWrapper.unwrap(w as IObjectWrapper) as List<Any?>

    val map = GoogleMap(binder(IGoogleMapDelegate::class.java) { name, a ->
        when (name) {
            "clear" -> pins.clear()
            "addMarker" -> (a[0] as MarkerOptions).let { o ->
                Pin(o.position, ObjectWrapper.unwrap(o.icon!!.zza()) as Bitmap).also { pins += it }.delegate
            }
            "moveCamera" -> { cameras += camera(a[0]) }
            "animateCameraWithDurationAndCallback" -> {
                // The finish callback runs at once, so code that waits on the animation continues
                // in the same call.
                cameras += camera(a[0])
                (a[2] as zzd?)?.zzc() // the animation finishes (zzc is onFinish)
            }
            "getCameraPosition" -> CameraPosition(LatLng(0.0, 0.0), 9f, 0f, 0f)
            "getUiSettings" -> ui
            "setOnMapClickListener" -> { mapClick = a[0] as zzan? }
            "setOnMarkerClickListener" -> { markerClick = a[0] as zzav? }
            "setOnMapLoadedCallback" -> { loaded = a[0] as zzap? }
            else -> { settings[name] = a.firstOrNull() }
        }
    })

    /**
     * Each FakeMap becomes current and re-registers both factory delegates, so it must be built
     * before any view asks for its map or builds an icon.
     */
    init {
        current = this
        // Each update becomes [method, args...], e.g. newLatLngZoom(LatLng(34.9, -90.3), 9f) →
        // ["newLatLngZoom", LatLng(34.9, -90.3), 9f].
        CameraUpdateFactory.zza(binder(ICameraUpdateFactoryDelegate::class.java) { name, a -> ObjectWrapper.wrap(listOf(name, *a)) })
        // A pin icon descriptor wraps the bitmap itself, so Pin.icon is the exact bitmap the code
        // passed.
        BitmapDescriptorFactory.zza(binder(zzi::class.java) { _, a -> ObjectWrapper.wrap(a[0]!!) })
    }

    companion object {
        /**
         * The last FakeMap built; ShadowMapView hands out its map.
         */
        var current: FakeMap? = null
        /** What the fused location provider answers with. */
        var fix: Location? = null
    }
}

/** MapView without Play services never becomes ready; here it is ready with the test's map. */
@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    /**
     * onMapReady runs synchronously inside getMapAsync, before getMapAsync returns.
     */
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(FakeMap.current!!.map)
}


/** The fused location provider lives in Play services; this one answers with [FakeMap.fix]. */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            binder(FusedLocationProviderClient::class.java) { name, _ ->
                if (name == "getCurrentLocation") Tasks.forResult(FakeMap.fix) else null
            }
    }
}
