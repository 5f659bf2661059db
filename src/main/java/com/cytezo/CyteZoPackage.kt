package com.cytezo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the stories SDK with React Native: the `CyteZoHelper` module and the `CyteZoView`
 * component.
 */
class CyteZoPackage : ReactPackage {
    /**
     * CyteZoHelper gets the React context, so it lives as long as that context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CyteZoHelper(reactContext))

    /**
     * The manager's getName ("CyteZoView") is the component name JS uses.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(CyteZoViewManager())
}
