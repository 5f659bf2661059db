package braronor

import android.graphics.Color
import oa.DisplayMode
import oa.ItemPlacement
import oa.LiveLabelPosition
import oa.TextAlign

/**
 * Default look of the story widget; every field has a value, so an empty constructor call gives a
 * complete configuration and copy() can override single fields. Colors are packed ARGB ints, so
 * Color.TRANSPARENT draws no border. Both label positions share
 * LiveLabelPosition: the live tag defaults to OUT, the new tag to IN. Null fonts keep the platform
 * default typeface. Image height and width default to 150 each, giving a square story image.
 */
data class DefaultConfiguration(
    val widgetBackgroundColor: Int = Color.WHITE,
    val widgetBorderWidth: Int = 0,
    val widgetBorderColor: Int = Color.TRANSPARENT,
    val widgetBorderRadius: Float = 0f,
    val widgetTitleVisible: Boolean = false,
    val widgetTitle: String = "",
    val widgetTitleFont: String? = null,
    val widgetTitleSize: Int = 16,
    val widgetTitleColor: Int = Color.BLACK,
    val widgetTitleAlign: TextAlign = TextAlign.CENTER,
    val widgetTitleBorderWidth: Int = 0,
    val widgetTitleBorderColor: Int = Color.TRANSPARENT,
    val widgetHorizontalSpacing: Int = 10,
    val widgetVerticalSpacing: Int = 5,
    val storyImageHeight: Int = 150,
    val storyImageWidth: Int = 150,
    val storyImageBorderRadius: Float = 50f,
    val storyImageBorderSize: Int = 1,
    val storyImageBorderColor: Int = Color.GRAY,
    val itemBorderPadding: Int = 0,
    val storyTextPosition: ItemPlacement = ItemPlacement.UNDEFINED,
    val storyTextIsVisible: Boolean = true,
    val storyTextFont: String? = null,
    val storyTextSize: Int = 12,
    val storyTextColor: Int = Color.BLACK,
    val itemTextAlign: TextAlign = TextAlign.CENTER,
    val progressBarColor: Int = Color.RED,
    val itemsGap: Int = 5,
    val itemMarkAsSeen: Boolean = false,
    val itemSeenOpacity: Int = 20,
    val itemSeenBorderColor: Int = Color.GRAY,
    val itemSeenBorderWidth: Int = 0,
    val itemLiveLabelPosition: LiveLabelPosition = LiveLabelPosition.OUT,//position of live tag
    val itemLiveLabel: String = "LIVE",
    val itemLiveBackground: Int = Color.TRANSPARENT,
    val itemLiveColor: Int = Color.TRANSPARENT,
    val itemLiveLabelSize: Int = 12,
    val itemLiveBorderWidth: Int = 1,
    val itemLiveBorderColor: Int = Color.parseColor("#E86464"),
    val itemNewLabelPosition: LiveLabelPosition = LiveLabelPosition.IN,//position of new tag
    val itemNewLabelShow: Boolean = false,
    val itemNewLabel: String = "NEW",
    val itemNewBackground: Int = Color.YELLOW,
    val itemNewColor: Int = Color.WHITE,
    val itemNewLabelSize: Int = 12,
    val gridColumnCount: Int = 1,
    val widgetType: DisplayMode = DisplayMode.CAROUSEL
)
