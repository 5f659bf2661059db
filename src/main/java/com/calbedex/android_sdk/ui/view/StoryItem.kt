/*
 * Renders one story as a ConstraintLayout holding a round image, optional "new" and "live" pill
 * labels and a name, all styled from a StoryConfig. bindStory is the entry point: it clears the
 * children, builds the accessibility text, sets size, padding and alpha, then creates the image.
 * After that come the new label, the live label and the name. Each setup step adds its view,
 * clones the current children into the shared ConstraintSet, connects the new view and applies the
 * set back. onLayout later shifts OUT-positioned labels and the name upward, and the two overlay
 * methods swap the image's colour filter between a darker and a resting look.
 */
package com.calbedex.android_sdk.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import util.FontLoader
import loader.ImageLoader
import model.Story
import oa.BorderStyle
import oa.DisplayMode
import oa.ItemPlacement
import oa.LiveLabelPosition
import com.calbedex.android_sdk.R
import braronor.StoryConfig
import app.stories.DimenUtils
import app.stories.WidgetLayout

/**
 * Children are rebuilt on every bindStory call, and the lateinit views exist only after a bind
 * with a non-null config.
 */
class StoryItem : ConstraintLayout {
    /**
     * Assigned only inside bindStory when config is non-null, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var circleImageView: CircleImageView
    private lateinit var tvNewLabel: AppCompatTextView
    private lateinit var tvLiveLabel: AppCompatTextView
    private lateinit var tvName: AppCompatTextView
    /**
     * One ConstraintSet reused by every setup step. Each step clones the layout first, so
     * constraints applied by earlier steps are carried forward, not lost.
     */
    private lateinit var set: ConstraintSet

    /**
     * These label backgrounds persist across binds. bindStory only resets their colour and corner
     * radius.
     */
    private val liveLabelBackground = GradientDrawable()
    private val newLabelBackground = GradientDrawable()

    /**
     * Set in bindStory. While config or story is null, the setup methods return without creating
     * any views.
     */
    private var config: StoryConfig? = null

    private var story: Story? = null

    /**
     * Border width picked in bindStory for the story's seen, live or unseen state. onLayout
     * subtracts it directly from a pixel translation.
     */
    private var borderWidth = 0

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    /**
     * Makes the item itself the single focusable accessibility node. Its children are marked not
     * important, so a screen reader announces only the contentDescription built in bindStory.
     */
    fun initView() {
        set = ConstraintSet()

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        focusable = FOCUSABLE
        isFocusableInTouchMode = true

        ViewCompat.setAccessibilityDelegate(this, app.stories.AccessibilityDelegate())
    }

    /**
     * overlayAlpha is treated as a percentage and scaled to 0–255 with truncation, so 50 becomes
     * 127 and is set as the alpha of overlayColor. Returns null when config, colour or alpha is
     * missing, when the colour is transparent, or when alpha is 0 or less.
     */
    private fun getOverlayColorFilter(): Int? {
        val overlayColor = config?.overlayColor()
        val overlayAlpha = config?.overlayAlpha()

        return if (overlayColor != null && overlayColor != Color.TRANSPARENT && overlayAlpha != null && overlayAlpha > 0) {
            val alpha = (overlayAlpha * 2.55).toInt()
            ColorUtils.setAlphaComponent(overlayColor, alpha)
        } else null
    }

    /**
     * Creates a fresh live label on each bind, since bindStory has already removed the old
     * children. The label is shown only when the story reports a live label and the configured
     * text is not blank.
     */
    private fun setupItemLiveLabel(set: ConstraintSet) {
        val config = config ?: return
        val story = story ?: return

        tvLiveLabel = AppCompatTextView(context).apply {
            id = generateViewId()
            textSize = config.liveLabelTextSize().toFloat()
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            FontLoader.loadTypeface(context, config.liveLabelFontFamily())?.let {
                typeface = it
            }
        }

        val liveLabelText = config.liveLabelText()
        tvLiveLabel.apply {
            if (story.showsLiveLabel() && !liveLabelText.isNullOrBlank()) {
                text = liveLabelText
                background = liveLabelBackground
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                setTextColor(config.liveLabelTextColor())

                visibility = VISIBLE
                setPadding(
                    DimenUtils.dpToPx(context, 8)!!,
                    DimenUtils.dpToPx(context, 2)!!,
                    DimenUtils.dpToPx(context, 8)!!,
                    DimenUtils.dpToPx(context, 2)!!
                )
            } else {
                // GONE removes the label from the constraint layout in INLINE placement. INVISIBLE
                // keeps its measured space in other placements.
                visibility = if (config.itemPlacement() == ItemPlacement.INLINE) GONE else INVISIBLE
            }
        }

        // The label must be a child before set.clone, because clone only copies constraints for
        // views already in the layout.
        addView(tvLiveLabel, ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        set.clone(this)
        if (config.liveLabelPosition() == LiveLabelPosition.OUT) {
            set.connect(tvLiveLabel.id, ConstraintSet.START, circleImageView.id, ConstraintSet.START, 0)
            set.connect(tvLiveLabel.id, ConstraintSet.END, circleImageView.id, ConstraintSet.END, 0)
            // The label's top is attached to the image's bottom, centred horizontally on it.
            set.connect(tvLiveLabel.id, ConstraintSet.TOP, circleImageView.id, ConstraintSet.BOTTOM, 0)
        } else {
            // In the non-OUT position the label sits on top of the image, 8dp in from the image's
            // top-start corner.
            set.connect(tvLiveLabel.id, ConstraintSet.START, circleImageView.id, ConstraintSet.START, DimenUtils.dpToPx(context, 8)!!)
            set.connect(tvLiveLabel.id, ConstraintSet.TOP, circleImageView.id, ConstraintSet.TOP, DimenUtils.dpToPx(context, 8)!!)
        }

        set.applyTo(this)
    }

    /**
     * Mirrors setupItemLiveLabel, but also requires newLabelEnabled. Its position is compared
     * against LiveLabelPosition values.
     */
    private fun setupItemNewLabel(set: ConstraintSet) {
        val config = config ?: return
        val story = story ?: return

        tvNewLabel = AppCompatTextView(context).apply {
            id = generateViewId()
            textSize = config.newLabelTextSize().toFloat()
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            FontLoader.loadTypeface(context, config.newLabelFontFamily())?.let {
                typeface = it
            }
        }

        tvNewLabel.translationY = -tvNewLabel.height.toFloat().div(2)
        val newLabelText = config.newLabelText()
        
        tvNewLabel.apply {
            if (config.newLabelEnabled() && story.showsNewLabel() && !newLabelText.isNullOrBlank()) {
                text = newLabelText
                background = newLabelBackground
                setTextColor(config.newLabelTextColor())

                visibility = VISIBLE
                setPadding(
                    DimenUtils.dpToPx(context, 8)!!,
                    DimenUtils.dpToPx(context, 2)!!,
                    DimenUtils.dpToPx(context, 8)!!,
                    DimenUtils.dpToPx(context, 2)!!
                )
            } else {
                visibility = if (config.itemPlacement() == ItemPlacement.INLINE) GONE else INVISIBLE
            }
        }

        addView(tvNewLabel, ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        set.clone(this)
        if (config.newLabelPosition() == LiveLabelPosition.OUT) {
            set.connect(tvNewLabel.id, ConstraintSet.START, circleImageView.id, ConstraintSet.START, 0)
            set.connect(tvNewLabel.id, ConstraintSet.END, circleImageView.id, ConstraintSet.END, 0)
            set.connect(tvNewLabel.id, ConstraintSet.TOP, circleImageView.id, ConstraintSet.BOTTOM, 0)
        } else {
            set.connect(tvNewLabel.id, ConstraintSet.START, circleImageView.id, ConstraintSet.START, DimenUtils.dpToPx(context, 8)!!)
            set.connect(tvNewLabel.id, ConstraintSet.TOP, circleImageView.id, ConstraintSet.TOP, DimenUtils.dpToPx(context, 8)!!)
        }

        set.applyTo(this)
    }

    /**
     * Builds the name view. Its styling is posted to run on a later pass of the main thread's
     * message queue, while its constraints are applied right away below.
     */
    fun setupItemName(set: ConstraintSet, widgetLayout: WidgetLayout) {
        val config = config ?: return
        val story = story ?: return

        tvName = AppCompatTextView(context).apply {
            id = generateViewId()
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        tvName.post {
            tvName.apply {
                // FIXED layout with a placement other than INLINE allows one line. Every other
                // combination allows four lines, with text truncated by an ellipsis at the end.
                val maxLines = if (widgetLayout == WidgetLayout.FIXED && config.itemPlacement() != ItemPlacement.INLINE) 1 else 4

                this.maxLines = maxLines
                ellipsize = TextUtils.TruncateAt.END
                // Falls back to centred text when config is null or gives no textAlign value.
                textAlignment = this@StoryItem.config?.textAlign()?.viewValue() ?: TEXT_ALIGNMENT_CENTER
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                visibility = if (config.isNameVisible()) VISIBLE else GONE
                setTextColor(config.nameTextColor())
                setTextSize(config.nameTextSize().toFloat())
                text = story.entity.name

                FontLoader.loadTypeface(context, this@StoryItem.config?.nameFontFamily())?.let { typeface = it }
            }
        }

        // MATCH_CONSTRAINT makes the name's width span its start and end anchors, so the text
        // wraps within the image's width.
        addView(tvName, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT))

        set.clone(this)
        // INLINE overlays the name inside the image near its bottom, inset by nameMargin dp on
        // both sides (default 12). It is lifted by the image's border padding plus 10dp; for
        // example, padding 4 gives a bottom margin of 4 plus 10dp in pixels.
        if (config.itemPlacement() == ItemPlacement.INLINE) {
            val nameMargin: Int = config.nameMargin() ?: 12
            set.connect(tvName.id, ConstraintSet.END, circleImageView.id, ConstraintSet.END, DimenUtils.dpToPx(context, nameMargin)!!)
            set.connect(tvName.id, ConstraintSet.START, circleImageView.id, ConstraintSet.START, DimenUtils.dpToPx(context, nameMargin)!!)
            set.connect(tvName.id, ConstraintSet.BOTTOM, circleImageView.id, ConstraintSet.BOTTOM, circleImageView.itemBorderPadding.toInt() + DimenUtils.dpToPx(context, 10)!!)
        } else {
            set.connect(tvName.id, ConstraintSet.START, circleImageView.id, ConstraintSet.START, 0)
            set.connect(tvName.id, ConstraintSet.END, circleImageView.id, ConstraintSet.END, 0)

            // Both connects set tvName's TOP anchor, and ConstraintSet keeps one TOP constraint
            // per view, so the second call wins and the name ends up 4dp below tvNewLabel.
            if (config.liveLabelPosition() == LiveLabelPosition.OUT) {
                set.connect(tvName.id, ConstraintSet.TOP, tvLiveLabel.id, ConstraintSet.BOTTOM, DimenUtils.dpToPx(context, 4)!!)
                set.connect(tvName.id, ConstraintSet.TOP, tvNewLabel.id, ConstraintSet.BOTTOM, DimenUtils.dpToPx(context, 4)!!)
            } else {
                // Without OUT labels, the name sits 4dp below the image.
                set.connect(tvName.id, ConstraintSet.TOP, circleImageView.id, ConstraintSet.BOTTOM, DimenUtils.dpToPx(context, 4)!!)
            }
        }

        set.applyTo(this)
    }

    /**
     * Darker variant: the configured overlay is blended 30% toward black, or the colour resource
     * cytezo_pressed_overlay is used when no overlay is configured. SRC_OVER draws that colour on
     * top of the image pixels.
     */
    fun applyOverlayFilter() {
        config ?: return
        val filter = getOverlayColorFilter()
        if (filter != null) {
            val darkenColor = ColorUtils.blendARGB(filter, Color.BLACK, 0.3f)
            circleImageView.setColorFilter(darkenColor, PorterDuff.Mode.SRC_OVER)
        } else {
            circleImageView.setColorFilter(ContextCompat.getColor(context, R.color.cytezo_pressed_overlay), PorterDuff.Mode.SRC_OVER)
        }
        circleImageView.invalidate()
    }

    /**
     * Resting look: the plain configured overlay, or a fully transparent filter that leaves the
     * image unchanged. bindStory calls this once at its end.
     */
    fun updateOverlayFilter() {
        config ?: return
        val filter = getOverlayColorFilter()
        if (filter != null) {
            circleImageView.setColorFilter(filter, PorterDuff.Mode.SRC_OVER)
        } else {
            circleImageView.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
        }
        circleImageView.invalidate()
    }

    fun bindStory(config: StoryConfig?, story: Story, widgetLayout: WidgetLayout, fixedHeight: Int?, index: Int, totalStories: Int) {
        // The item is rebuilt from scratch, so a reused view keeps no children from a previous
        // story; the lateinit views are reassigned below.
        this.removeAllViews()

        val storySeenText : String
        val storyLabelText : String

        // GRID with DYNAMIC layout announces only the name. Otherwise the text gives the seen
        // state and a 1-based position, e.g. index 2 of 5, unseen, reads "Unread, story 3 of 5.
        // Name".
        if (config?.displayMode() == DisplayMode.GRID && widgetLayout == WidgetLayout.DYNAMIC) {
            storySeenText = ""
            storyLabelText = story.entity.name ?: ""
        } else {
            storySeenText = if (story.isSeen()) "Read" else "Unread"
            storyLabelText = "$storySeenText, story ${index + 1} of $totalStories. ${story.entity.name ?: ""}"
        }

        // Live stories append the configured live label text, plus "and seen" if seen. Others
        // append the new label text when unseen and enabled, or "seen" when seen.
        val contentDescription = if (story.entity.live == true) {
            val label = config?.liveLabelText()
            if (label != null) {
                "$storyLabelText. Story is $label" + if (story.isSeen()) " and seen" else ""
            } else {
                storyLabelText
            }
        } else {
            if (!story.isSeen() && config?.newLabelEnabled() == true) {
                "$storyLabelText. Story is ${config.newLabelText()}"
            } else if (story.isSeen()) {
                "$storyLabelText. Story is seen"
            } else {
                storyLabelText
            }
        }
        setContentDescription(contentDescription)

        id = generateViewId()
        // FIXED uses wrap width with fixedHeight, or wrap height when none is given. Other layouts
        // fill the parent's width only in GRID mode.
        val params = if (widgetLayout == WidgetLayout.FIXED) {
            ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, fixedHeight ?: LayoutParams.WRAP_CONTENT)
        } else {
            val itemWidth = if (config?.displayMode() == DisplayMode.GRID) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            ConstraintLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT)
        }
        layoutParams = params

        this.config = config
        this.story = story


        // Everything in this block is skipped when config is null. For example, dimSeenStories
        // with seenAlphaPercent 60 gives a seen story an alpha of 0.6.
        config?.also { config ->
            liveLabelBackground.apply {
                setColor(config.liveLabelBackgroundColor())
                cornerRadius = 20f
            }
            newLabelBackground.apply {
                setColor(config.newLabelBackgroundColor())
                cornerRadius = 20f
            }

            // Setup paddings
            if (widgetLayout == WidgetLayout.FIXED) {
                // FIXED and CAROUSEL put itemSpacing after each item's end. GRID splits it between
                // top and bottom, e.g. 16 gives 8 each; other modes get no padding.
                setPadding(0, 0, config.itemSpacing(), 0)
            } else {
                when (config.displayMode()) {
                    DisplayMode.CAROUSEL -> setPadding(0, 0, config.itemSpacing(), 0)
                    DisplayMode.GRID -> setPadding(0, config.itemSpacing() / 2, 0, config.itemSpacing() / 2)
                    else -> { /* Do nothing */ }
                }
            }

            // Setup alpha
            alpha = if (config.dimSeenStories() && story.isSeen()) config.seenAlphaPercent() * 0.01f else 1f
        }

        set.apply {
            config?.also { config ->
                circleImageView = CircleImageView(context).apply {
                    id = generateViewId()
                    setRadius(config.imageRadius())
                    setItemBorderPadding(config.imagePadding())
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    // Seen is checked before live, so a seen live story gets the seen border. The
                    // chosen width is stored for onLayout.
                    if (story.isSeen()) {
                        setBorderColor(config.seenBorderColor())
                        setBorderWidth(config.seenBorderWidth())
                        this@StoryItem.borderWidth = config.seenBorderWidth()
                    } else if (story.showsLiveLabel()) {
                        setBorderColor(config.liveBorderColor())
                        setBorderWidth(config.liveBorderWidth())
                        this@StoryItem.borderWidth = config.liveBorderWidth()
                    } else {
                        setBorderColor(config.unseenBorderColor())
                        setBorderWidth(config.unseenBorderWidth())
                        this@StoryItem.borderWidth = config.unseenBorderWidth()
                    }
                }

                val borderStyle = config.border()?.style()

                // Only the first item scales its image height by a percent border style
                val fraction = if (borderStyle is BorderStyle.Percent && index == 0) {
                    // Example: imageHeight 100 with a fraction of 0.8 gives an 80px tall image;
                    // every other item keeps the full height.
                    borderStyle.fraction()
                } else 1.0f

                addView(
                    circleImageView,
                    ConstraintLayout.LayoutParams(
                        config.imageWidth(),
                        (config.imageHeight() * fraction).toInt()
                    )
                )

                // Cloned after addView so the image is included. Parent id 0 anchors its start,
                // top and end to the layout, centring it horizontally.
                clone(this@StoryItem)

                connect(circleImageView.id, ConstraintSet.START, 0, ConstraintSet.START, 0)
                connect(circleImageView.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
                connect(circleImageView.id, ConstraintSet.END, 0, ConstraintSet.END)
                applyTo(this@StoryItem)


                // The image loads only when the story has a URL; otherwise the image view is left
                // without a picture.
                story.imageUrl()?.let { imageUrl ->
                    ImageLoader.shared().load(imageUrl, circleImageView)
                }
            }
        }

        // Order matters: both labels must exist before setupItemName, which constrains tvName to
        // their ids, and all three need circleImageView, created above. With a null config none of
        // them is created, and onLayout and the overlay filters only touch them when config is
        // non-null.
        setupItemNewLabel(set)
        setupItemLiveLabel(set)
        setupItemName(set, widgetLayout)
        // Runs last, once circleImageView exists, to set the resting overlay.
        updateOverlayFilter()
    }

    /**
     * measure(0, 0) passes UNSPECIFIED on both axes to get the label's natural height. The label
     * is lifted by half that height plus the border width and top padding: height 40, border 4 and
     * padding 5 give -20 - 4 - 5 = -29. The name gets the same shift to keep its gap, and the
     * new-label block runs second, so its value wins for tvName when both labels are OUT.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Update live label position
        if (config?.liveLabelPosition() == LiveLabelPosition.OUT) {
            tvLiveLabel.measure(0, 0)

            val translation = -tvLiveLabel.measuredHeight * 0.5f - borderWidth - tvLiveLabel.paddingTop
            tvLiveLabel.translationY = translation
            tvName.translationY = translation
        }

        // Update new label position
        if (config?.newLabelPosition() == LiveLabelPosition.OUT) {
            tvNewLabel.measure(0, 0)

            val translation = - tvNewLabel.measuredHeight * 0.5f - borderWidth - tvNewLabel.paddingTop
            tvNewLabel.translationY = translation
            tvName.translationY = translation
        }

        // Translation changes only where views are drawn, not their layout bounds, so
        // super.onLayout still positions them from the constraints.
        super.onLayout(changed, left, top, right, bottom)
    }
}
