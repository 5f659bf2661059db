package com.lanbetor.zoom

/** Lets a VideoFragment tint the pager's close button while its video controls are shown. */
interface VideoActionListener {
    /**
     * True while the video controls are shown, false once they hide.
     */
    fun applyTint(tinted: Boolean)
}
