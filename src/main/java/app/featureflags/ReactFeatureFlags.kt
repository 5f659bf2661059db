/*
 * Exposes a fixed set of React Native feature flags as Boolean properties, all backed by one
 * provider object. The provider is built once, when this object is first initialized, by the
 * flagsProvider factory, which returns the library defaults. Each property forwards to the
 * provider method whose name matches the property minus its "is" prefix.
 */
package app.featureflags

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsDefaults
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider

/**
 * Static read-only view over one ReactNativeFeatureFlagsProvider instance. Each getter asks flags
 * on every read, so nothing is cached in this object.
 */
object ReactFeatureFlags {
    /**
     * Factory for the provider, used only by the initializer of flags below; it builds the
     * library's default flag values.
     */
    private var flagsProvider: () -> ReactNativeFeatureFlagsProvider = { ReactNativeFeatureFlagsDefaults() }

    /**
     * Evaluated once at object initialization, so assigning a new factory to flagsProvider later
     * would not change this instance unless flags is also reassigned.
     */
    private var flags: ReactNativeFeatureFlagsProvider = flagsProvider.invoke()

    /**
     * JvmStatic lets Java callers use static getters such as
     * ReactFeatureFlags.isCompleteReactInstanceCreationOnBgThreadOnAndroid() without going through
     * INSTANCE; every property below follows the same pattern.
     */
    @JvmStatic
    val isCompleteReactInstanceCreationOnBgThreadOnAndroid: Boolean
        get() = flags.completeReactInstanceCreationOnBgThreadOnAndroid()

    @JvmStatic
    val isEnableAndroidMixBlendModeProp: Boolean
        get() = flags.enableAndroidMixBlendModeProp()

    @JvmStatic
    val isEnableBackgroundStyleApplicator: Boolean
        get() = flags.enableBackgroundStyleApplicator()

    @JvmStatic
    val isEnableEagerRootViewAttachment: Boolean
        get() = flags.enableEagerRootViewAttachment()

    @JvmStatic
    val isEnableEventEmitterRetentionDuringGesturesOnAndroid: Boolean
        get() = flags.enableEventEmitterRetentionDuringGesturesOnAndroid()

    @JvmStatic
    val isEnableFabricLogs: Boolean
        get() = flags.enableFabricLogs()

    @JvmStatic
    val isEnableFabricRendererExclusively: Boolean
        get() = flags.enableFabricRendererExclusively()

    @JvmStatic
    val isEnableViewRecycling: Boolean
        get() = flags.enableViewRecycling()

    @JvmStatic
    val isFixIncorrectScrollViewStateUpdateOnAndroid: Boolean
        get() = flags.fixIncorrectScrollViewStateUpdateOnAndroid()

    @JvmStatic
    val isForceBatchingMountItemsOnAndroid: Boolean
        get() = flags.forceBatchingMountItemsOnAndroid()

    @JvmStatic
    val isInitEagerTurboModulesOnNativeModulesQueueAndroid: Boolean
        get() = flags.initEagerTurboModulesOnNativeModulesQueueAndroid()

    @JvmStatic
    val isLazyAnimationCallbacks: Boolean
        get() = flags.lazyAnimationCallbacks()

    @JvmStatic
    val isLoadVectorDrawablesOnImages: Boolean
        get() = flags.loadVectorDrawablesOnImages()

    @JvmStatic
    val isSetAndroidLayoutDirection: Boolean
        get() = flags.setAndroidLayoutDirection()

    @JvmStatic
    val isUseFabricInterop: Boolean
        get() = flags.useFabricInterop()

    @JvmStatic
    val isUseImmediateExecutorInAndroidBridgeless: Boolean
        get() = flags.useImmediateExecutorInAndroidBridgeless()

    @JvmStatic
    val isUseNativeViewConfigsInBridgelessMode: Boolean
        get() = flags.useNativeViewConfigsInBridgelessMode()

    @JvmStatic
    val isUseNewReactImageViewBackgroundDrawing: Boolean
        get() = flags.useNewReactImageViewBackgroundDrawing()

    @JvmStatic
    val isUseOptimisedViewPreallocationOnAndroid: Boolean
        get() = flags.useOptimisedViewPreallocationOnAndroid()

    @JvmStatic
    val isUseOptimizedEventBatchingOnAndroid: Boolean
        get() = flags.useOptimizedEventBatchingOnAndroid()

    /**
     * Adding a flag means adding a property here that calls the provider method with the same
     * name.
     */
    @JvmStatic
    val isUseTurboModuleInterop: Boolean
        get() = flags.useTurboModuleInterop()
}
