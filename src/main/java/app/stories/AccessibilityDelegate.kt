package app.stories

import androidx.core.view.AccessibilityDelegateCompat

/** The story item's accessibility delegate: the item's content description is what is read. */
class AccessibilityDelegate : AccessibilityDelegateCompat()
