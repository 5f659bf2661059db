/*
 * Wraps a DefaultConfiguration and exposes each of its values under the name the item views use.
 * Optional settings are held directly by the constructor. The wrapped accessors read the
 * DefaultConfiguration property on each call. The direct settings are fixed at construction and
 * default to null, except accessibility awareness, which defaults to true.
 */
package braronor

import oa.BorderStyle

/**
 * The look of the widget's items as StoryItem reads it: the values of a [DefaultConfiguration],
 * plus the settings that have no default there.
 */
class StoryConfig(
    private val values: DefaultConfiguration = DefaultConfiguration(),
    private val overlayColor: Int? = null,
    private val overlayAlpha: Int? = null,
    private val liveLabelFontFamily: String? = null,
    private val newLabelFontFamily: String? = null,
    private val nameMargin: Int? = null,
    private val border: Border? = null,
    val isAccessibilityAware: Boolean = true,
    val animationDuration: Long? = null,
) {
    /**
     * The style may be null; style() returns it unchanged.
     */
    class Border(private val style: BorderStyle?) {
        fun style(): BorderStyle? = style
    }

    fun overlayColor() = overlayColor
    fun overlayAlpha() = overlayAlpha
    fun liveLabelFontFamily() = liveLabelFontFamily
    fun newLabelFontFamily() = newLabelFontFamily
    fun nameMargin() = nameMargin
    fun border() = border

    /**
     * Image size and radius come from the storyImage values of the wrapped configuration.
     */
    fun imageWidth() = values.storyImageWidth
    fun imageHeight() = values.storyImageHeight
    fun imageRadius() = values.storyImageBorderRadius
    fun imagePadding() = values.itemBorderPadding
    /**
     * Border of an unseen item: it reads storyImageBorderSize and storyImageBorderColor.
     */
    fun unseenBorderWidth() = values.storyImageBorderSize
    fun unseenBorderColor() = values.storyImageBorderColor
    /**
     * Placement of the item's name text, read from storyTextPosition.
     */
    fun itemPlacement() = values.storyTextPosition
    fun isNameVisible() = values.storyTextIsVisible
    fun nameFontFamily() = values.storyTextFont
    fun nameTextSize() = values.storyTextSize
    fun nameTextColor() = values.storyTextColor
    fun textAlign() = values.itemTextAlign
    fun itemSpacing() = values.itemsGap
    /**
     * itemMarkAsSeen decides whether seen items are dimmed; itemSeenOpacity gives the percentage.
     */
    fun dimSeenStories() = values.itemMarkAsSeen
    fun seenAlphaPercent() = values.itemSeenOpacity
    fun seenBorderColor() = values.itemSeenBorderColor
    fun seenBorderWidth() = values.itemSeenBorderWidth
    fun liveLabelPosition() = values.itemLiveLabelPosition
    fun liveLabelText() = values.itemLiveLabel
    fun liveLabelBackgroundColor() = values.itemLiveBackground
    fun liveLabelTextColor() = values.itemLiveColor
    fun liveLabelTextSize() = values.itemLiveLabelSize
    fun liveBorderWidth() = values.itemLiveBorderWidth
    fun liveBorderColor() = values.itemLiveBorderColor
    /**
     * The "new" label reads the itemNew values, and newLabelEnabled reads itemNewLabelShow.
     */
    fun newLabelPosition() = values.itemNewLabelPosition
    fun newLabelEnabled() = values.itemNewLabelShow
    fun newLabelText() = values.itemNewLabel
    fun newLabelBackgroundColor() = values.itemNewBackground
    fun newLabelTextColor() = values.itemNewColor
    fun newLabelTextSize() = values.itemNewLabelSize
    /**
     * The display mode is the wrapped widgetType.
     */
    fun displayMode() = values.widgetType
}
