/*
 * Gives a story page's host view an accessibility click action carrying the given label, and sends
 * that click to the onActivate callback instead of the view's default click handling; every other
 * action falls through to the base delegate.
 */
package app.story

import Ra.VoidResult
import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.calbedex.android_sdk.ui.slider.StoryPageFragment
import eb.Callback

internal class StoryAccessibilityDelegate(
    private val fragment: StoryPageFragment,
    private val label: String,
    private val onActivate: Callback<VoidResult>,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // This node labels the fragment's web view.
        info.setLabelFor(fragment.webView)
        // The label becomes the description that accessibility services announce for this click
        // action.
        info.addAction(
            AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, label),
        )
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            onActivate()
            // Returning true reports the click as handled, so the base delegate never sees it.
            return true
        }

        return super.performAccessibilityAction(host, action, args)
    }
}
