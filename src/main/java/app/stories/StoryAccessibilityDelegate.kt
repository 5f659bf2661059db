/*
 * Gives a view a click action with a custom label for accessibility services and sends that click
 * to a supplied lambda instead of the view's own handling.
 */
package app.stories

import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.ACTION_CLICK
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

/**
 * Accessibility delegate that exposes a labelled click action.
 */
class StoryAccessibilityDelegate(private val description: String, private val action: () -> Unit) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        // The same label is also set as the hint text.
        info.addAction(AccessibilityActionCompat(ACTION_CLICK, description))
        info.hintText = description
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        return when (action) {
            // Returns true without calling super, so the host's own click listener is not also run
            // by this path and the click is delivered once.
            ACTION_CLICK -> {
                this.action.invoke()
                true
            }
            else -> super.performAccessibilityAction(host, action, args)
        }
    }
}
