/*
 * Checks that three ReactFeatureFlags properties give the same values as React Native's default
 * feature-flag provider, and that the background style applicator flag is true.
 */
package app.featureflags

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsDefaults
import org.junit.Assert.assertEquals
import org.junit.Test

class ReactFeatureFlagsTest {
    @Test
    fun answersFlagsFromItsProvider() {
        val defaults = ReactNativeFeatureFlagsDefaults()
        assertEquals(defaults.enableBackgroundStyleApplicator(), ReactFeatureFlags.isEnableBackgroundStyleApplicator)
        assertEquals(true, ReactFeatureFlags.isEnableBackgroundStyleApplicator)
        assertEquals(defaults.useFabricInterop(), ReactFeatureFlags.isUseFabricInterop)
        assertEquals(defaults.enableViewRecycling(), ReactFeatureFlags.isEnableViewRecycling)
    }
}
