/*
 * React Native asks this package for its native modules and view managers when it builds its
 * registries. It answers with one module and thirteen view managers, covering pickers, a slider,
 * payment buttons, maps, galleries and zoom.
 */
package com.lanbetor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.lanbetor.affirm.AffirmButtonViewManager
import com.lanbetor.affirm.AffirmPromotionalMessagingViewManager
import com.lanbetor.gallery.GalleryFragmentViewManager
import com.lanbetor.gallery.GalleryViewManager
import com.lanbetor.map.DeliveryViewManager
import com.lanbetor.map.MapViewManager
import com.lanbetor.paypal.PaypalButtonViewManager
import com.lanbetor.picker.GenericPickerViewManager
import com.lanbetor.picker.InlinePickerViewManager
import com.lanbetor.picker.NumberPickerViewManager
import com.lanbetor.picker.StandaloneStatePickerViewManager
import com.lanbetor.slider.SliderViewManager
import com.lanbetor.zoom.ZoomViewManager

/**
 * Registers the com.lanbetor native module and view managers with React Native.
 */
class LanbetorPackage : ReactPackage {

    /**
     * The single module is given the application context that React Native passes in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PrivateModulePocModule(reactContext))

    /**
     * A fresh list of new managers is built on each call, so no manager instance is shared between
     * calls. Only the two Affirm managers and the zoom manager receive the React context; the rest
     * take no arguments.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(
            GenericPickerViewManager(),
            InlinePickerViewManager(),
            NumberPickerViewManager(),
            StandaloneStatePickerViewManager(),
            SliderViewManager(),
            AffirmButtonViewManager(reactContext),
            AffirmPromotionalMessagingViewManager(reactContext),
            PaypalButtonViewManager(),
            MapViewManager(),
            DeliveryViewManager(),
            GalleryViewManager(),
            GalleryFragmentViewManager(),
            ZoomViewManager(reactContext),
        )
}
