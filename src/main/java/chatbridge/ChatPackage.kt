/*
 * Tells React Native which native code this package adds. createNativeModules builds the chat
 * module and the splash screen module for the React context it is given. createViewManagers adds
 * no views.
 */
package chatbridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.sydemex.dealstogo.chat.RTGChatModule
import com.sydemex.dealstogo.splash.RTGSplashScreenModule

/** Registers the chat and splash modules with React Native. */
class ChatPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RTGChatModule(reactContext), RTGSplashScreenModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
