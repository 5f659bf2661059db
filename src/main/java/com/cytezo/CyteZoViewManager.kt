/*
 * React Native calls the prop setters for each changed prop, then calls onAfterUpdateTransaction
 * once per batch. Props may therefore arrive in any order, and the list is built only after a
 * batch. A null string prop keeps the earlier value, while a null config clears it.
 */
package com.cytezo

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The `CyteZoView` native component: sets the view's props, builds its story list once the
 * required props are all set, runs `openStoryByHandle` and exports the view's events.
 */
class CyteZoViewManager : SimpleViewManager<CyteZoView>() {
    override fun getName(): String = "CyteZoView"

    override fun createViewInstance(reactContext: ThemedReactContext): CyteZoView = CyteZoView(reactContext)

    @ReactProp(name = "accountId")
    fun setAccountId(view: CyteZoView, accountId: String?) {
        accountId?.let { view.accountId = it }
    }

    @ReactProp(name = "apiKey")
    fun setApiKey(view: CyteZoView, apiKey: String?) {
        apiKey?.let { view.apiKey = it }
    }

    @ReactProp(name = "widgetId")
    fun setWidgetId(view: CyteZoView, widgetId: String?) {
        widgetId?.let { view.widgetId = it }
    }

    /**
     * When JavaScript omits or removes env, the view receives -1.
     */
    @ReactProp(name = "env", defaultInt = -1)
    fun setEnv(view: CyteZoView, env: Int) {
        view.env = env
    }

    @ReactProp(name = "config")
    fun setConfig(view: CyteZoView, config: ReadableMap?) {
        // toHashMap turns nested maps and arrays into Map and List, which CyteZoConfig's accessors
        // filter and read.
        view.config = config?.let { CyteZoConfig(it.toHashMap()) }
    }

    @ReactProp(name = "autoLayout")
    fun setAutoLayout(view: CyteZoView, autoLayout: Boolean) {
        view.autoLayout = autoLayout
    }

    override fun onAfterUpdateTransaction(view: CyteZoView) {
        super.onAfterUpdateTransaction(view)
        // The story list is built once, by the first prop update that completes the settings.
        if (view.isConfigured && view.childCount == 0) {
            view.setUpStoriesView()
        }
    }

    override fun receiveCommand(root: CyteZoView, commandId: String, args: ReadableArray?) {
        // Any other command id is ignored. The handle is the first argument, and missing args do
        // nothing.
        if (commandId == "openStoryByHandle") {
            args?.getString(0)?.let { root.openStoryByHandle(it) }
        }
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        val events = MapBuilder.builder<String, Any>()
        for (event in EVENTS) {
            // Direct events are registered under their own name, so "onLoad" reaches JavaScript as
            // the onLoad prop.
            events.put(event, MapBuilder.of("registrationName", event))
        }
        return events.build()
    }

    companion object {
        val EVENTS = listOf("onLoad", "onStoryOpened", "onStoryClosed", "onStoryShared", "onAction", "onEvent", "onFail")
    }
}
