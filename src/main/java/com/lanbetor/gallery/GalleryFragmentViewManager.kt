/*
 * Hosts a Compose-based gallery in React Native by wrapping it in a FrameLayout and placing it
 * under a support-library fragment once the wrapper reaches a window. The wrapper measures its
 * children itself, reports that size to React Native's UI manager, and re-runs its own layout on
 * the next loop pass after any layout request. Props from JavaScript go to the gallery inside the
 * wrapper they target, and image URLs in the data prop get the screen width and a quality
 * parameter. Gallery callbacks come back through shared context and wrapper fields, which each
 * gallery's listener repoints at its own wrapper, and are sent to JavaScript as direct events on
 * that wrapper's id.
 */
package com.lanbetor.gallery

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import kotlin.math.max

/**
 * React Native view manager that hosts a ComposeGalleryView inside a fragment, wrapped in a
 * FrameLayout. Props go to the wrapper passed in; each gallery's listener points the context and
 * wrapper fields at its own wrapper before an event is sent.
 */
class GalleryFragmentViewManager: ViewGroupManager<FrameLayout>(), GalleryEventListener {
    /**
     * These fields are shared by every view this manager creates, and each holds the last gallery,
     * context or wrapper that was created or bound.
     */
    private var galleryView: ComposeGalleryView? = null
    private var reactContext: ThemedReactContext? = null
    private var reactId: Int? = null
    private var wrapperView: WrapperView? = null

    private companion object {
        /**
         * This is the id that getCommandsMap returns under "create" and that receiveCommand
         * matches.
         */
        private const val COMMAND_CREATE = 1
        private const val REGISTRATION_NAME = "registrationName"

        private const val SHARE_EVENT = "onShareTapped"
        private const val FAVORITE_EVENT = "onFavoriteTapped"
        private const val VIEW_EVENT = "onImageViewed"
        private const val ZOOM_EVENT = "onImageZoomed"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
        // The third argument is true here and false in GalleryViewManager. The listener hands
        // gallery callbacks, for this wrapper, to the on...Clicked and on...Viewed overrides below.
        val events = BoundGalleryEventListener()
        galleryView = ComposeGalleryView(reactContext, null, true, events)
        this.reactContext = reactContext
        wrapperView = WrapperView(reactContext, galleryView!!)
        val wrapper = wrapperView
        // The lambda captures this call's context and wrapper, so running it repoints the shared
        // fields at this gallery and then returns the manager as the event target.
        events.bind = { this.reactContext = reactContext; wrapperView = wrapper; this }

        return wrapperView!!
    }

    override fun onDropViewInstance(view: FrameLayout) {
        super.onDropViewInstance(view)
        // The gallery's fragment goes with its wrapper.
        val fragmentManager = ((view.context as? ThemedReactContext)?.currentActivity as? FragmentActivity)?.supportFragmentManager
        // attachFragment tagged the fragment with the wrapper's id, so the same string finds it
        // here; commitAllowingStateLoss lets the removal go through after the activity has saved
        // its state, where commit would throw.
        fragmentManager?.findFragmentByTag(view.id.toString())?.let { fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
    }

    override fun receiveCommand(
        root: FrameLayout,
        commandId: String,
        array: ReadableArray?
    ) {
        super.receiveCommand(root, commandId, array)
        // The first array element is read as the React view id, and a null array throws
        // IllegalArgumentException from requireNotNull.
        val reactNativeViewId = requireNotNull(array).getInt(0)
        reactId = reactNativeViewId

        // The command id arrives as a string and is parsed, so "1" means create and a non-numeric
        // id throws NumberFormatException.
        when (commandId.toInt()) {
            COMMAND_CREATE -> reactId = reactNativeViewId
        }
    }

    /**
     * This frame carries the gallery view until attach, and after that holds the fragment's view
     * as its child.
     */
    class WrapperView(context: Context, var contentView: ComposeGalleryView) : FrameLayout(context) {
        /**
         * This becomes true only after attachFragment succeeds, and it gates both the retry on
         * later attaches and the custom measuring.
         */
        private var attached = false
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Posting defers the fragment transaction until the attach pass has finished. A later
            // attach finds the fragment already added and adds no other.
            post(attachRunnable)
        }

        private val layoutRunnable = Runnable {
            remeasureAndLayout(this)
        }

        private val attachRunnable = Runnable {
            if (!attached) attachFragment(this, context)
        }

        /**
         * Each layout request also posts a full measure and layout at the current size, so the
         * children are measured and placed on the next loop pass.
         */
        override fun requestLayout() {
            super.requestLayout()
            post(layoutRunnable)
        }

        /**
         * With no child and no fragment yet, the default FrameLayout measuring applies.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            if (childCount == 0 && !attached) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }

            var width = 0
            var height = 0

            for (child in children) {
                // The width keeps the parent's constraint, while a spec of 0 is UNSPECIFIED mode
                // with size 0, which leaves each child free to choose its own height.
                child.measure(widthMeasureSpec, 0)

                width = max(width, child.measuredWidth)
                height = max(height, child.measuredHeight)
            }

            // For example, children measuring 300x500 and 320x400 give 320x500, which is then
            // raised to the view's minimum size if that is larger.
            width = max(width, this.suggestedMinimumWidth)
            height = max(height, this.suggestedMinimumHeight)

            setMeasuredDimension(width, height)

            val context = context as? ThemedReactContext
            // The measured size is pushed to the UI manager's node on the native modules thread,
            // so React Native lays the wrapper out at the gallery's own height.
            context?.runOnNativeModulesQueueThread {
                updateNativeNodeSize(context, this, width, height)
            }
        }

        private fun updateNativeNodeSize(context: ThemedReactContext, wrapperView: WrapperView, width: Int, height: Int) {
            val uiManager = context.getNativeModule(UIManagerModule::class.java)
            uiManager?.updateNodeSize(wrapperView.id, width, height)
        }

        private fun remeasureAndLayout(wrapperView: WrapperView) {
            // EXACTLY specs pin the wrapper to its current width and height, and the layout call
            // reuses its current bounds, so only the children are re-measured and placed.
            wrapperView.measure(
                View.MeasureSpec.makeMeasureSpec(wrapperView.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(wrapperView.height, View.MeasureSpec.EXACTLY)
            )

            wrapperView.layout(wrapperView.left, wrapperView.top, wrapperView.right, wrapperView.bottom)
        }

        private fun attachFragment(wrapperView: WrapperView, context: Context) {
            try {

                val fragment = GalleryWrapperFragment(wrapperView.contentView)
                // If the context has no FragmentActivity, this cast throws; the catch then leaves
                // attached false, so the next attach tries again.
                val activity = (context as? ThemedReactContext)?.currentActivity as FragmentActivity
                activity.supportFragmentManager
                    .beginTransaction()
                    .add(fragment, wrapperView.id.toString())
                    .commit()

                // This runs the add at once, so onCreateView has returned the gallery and
                // fragment.view is set before addView.
                activity.supportFragmentManager.executePendingTransactions()

                // The fragment's view is the gallery itself, and it becomes the wrapper's child at
                // full size.
                wrapperView.addView(fragment.view,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

                wrapperView.attached = true
            } catch (e: Exception) {
                println("Jetpack Compose Gallery Exception $e")
            }
        }
    }

    /**
     * This fragment hands back the gallery view it was built with instead of inflating a layout.
     */
    class GalleryWrapperFragment(private val frame: ComposeGalleryView? = null) : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            super.onCreateView(inflater, container, savedInstanceState)
            return frame
        }
    }

    private fun fireToJS(
        context: ThemedReactContext,
        sourceView: View,
        eventName: String,
        index: Int?,
    ) {
        // The index goes over as a string, so 3 becomes "3" and a null index becomes "null".
        val map = Arguments.createMap().apply {
            putString("index", index.toString())
        }

        val eventEmitter = context.getJSModule(RCTEventEmitter::class.java)
        // Events are addressed by the view's React tag and must use a name exported in
        // getExportedCustomDirectEventTypeConstants.
        eventEmitter.receiveEvent(sourceView.id, eventName, map)
    }

    override fun getCommandsMap(): Map<String, Int> {
        return mapOf("create" to COMMAND_CREATE)
    }

    /**
     * Each event is registered as a direct event whose JavaScript prop has the same name, for
     * example onShareTapped.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            SHARE_EVENT to mapOf(REGISTRATION_NAME to SHARE_EVENT),
            FAVORITE_EVENT to mapOf(REGISTRATION_NAME to FAVORITE_EVENT),
            VIEW_EVENT to mapOf(REGISTRATION_NAME to VIEW_EVENT),
            ZOOM_EVENT to mapOf(REGISTRATION_NAME to ZOOM_EVENT)
        )
    }

    override fun getName() = "GalleryFragmentView"

    // region Spec Props
    @ReactProp(name = "disableZoomView")
    fun setDisableZoomView(view: View, value: Boolean) {
        (view as? WrapperView)?.contentView?.setDisableZoomView(value)
    }

    @ReactProp(name = "hideFavoriteButton")
    fun setHideFavoriteButton(view: View, value: Boolean) {
        (view as? WrapperView)?.contentView?.setHideFavoriteButton(value)
    }

    @ReactProp(name = "hidePromoText")
    fun setHidePromoText(view: View, value: Boolean) {
        (view as? WrapperView)?.contentView?.setHidePromoText(value)
    }

    @ReactProp(name = "hideShareButton")
    fun setHideShareButton(view: View, value: Boolean) {
        (view as? WrapperView)?.contentView?.setHideShareButton(value)
    }

    @ReactProp(name = "isFavorited")
    fun setIsFavorited(view: View, value: Boolean) {
        (view as? WrapperView)?.contentView?.setIsFavorited(value)
    }

    @ReactProp(name = "promoText")
    fun setPromoText(view: View, text: String?) {
        // A null prop is ignored and the gallery is left untouched.
        if (text != null) {
            (view as? WrapperView)?.contentView?.setJSPromoText(text)
        }
    }

    @ReactProp(name = "shareUrl")
    fun setShareUrl(view: View, url: String?) {
        if (url != null) {
            (view as? WrapperView)?.contentView?.setJSShareUrl(url)
        }
    }

    @ReactProp(name = "data")
    fun setValues(view: View, values: ReadableArray?) {
        // Every element is cast to String, so a non-string entry throws ClassCastException; a null
        // prop leaves the gallery unchanged.
        val loadData = values?.toArrayList()?.map { it as String }?.toList()
        if (loadData != null) {
            // The width comes from the activity of the last bound context, through window metrics
            // on API 30 and up and the older display call below that, and is 1000 when there is no
            // activity.
            val width = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                reactContext?.currentActivity?.windowManager?.currentWindowMetrics?.bounds?.width()
                    ?: 1000
            } else {
                reactContext?.currentActivity?.windowManager?.defaultDisplay?.width ?: 1000
            }

            // Image URLs get the screen width and a quality parameter appended
            val processedList = loadData.map { url ->
                if (url?.contains(".mp4") == true ||
                    url?.contains("placeholder") == true ||
                    url?.contains("/photos") == true
                ) {
                    // URLs containing .mp4, placeholder or /photos pass through unchanged.
                    return@map url
                } else {
                    // For example, a width of 1080 turns "a.jpg?id=7" into
                    // "a.jpg?id=7&w=1080&q=80".
                    return@map "$url&w=$width&q=80"
                }
            }
            (view as? WrapperView)?.contentView?.setData(processedList)
        }
    }

    // endregion

    override fun onShareClicked() {
        // Events fire only when both shared fields are set, and they target the wrapper last
        // bound; share and favorite send a null index.
        if (wrapperView != null && reactContext != null) {
            fireToJS(reactContext!!, wrapperView!!, SHARE_EVENT, null)
        }
    }

    override fun onFavoriteClicked(favorited: Boolean) {
        if (wrapperView != null && reactContext != null) {
            fireToJS(reactContext!!, wrapperView!!, FAVORITE_EVENT, null)
        }
    }

    override fun onImageViewed(index: Int) {
        if (wrapperView != null && reactContext != null) {
            fireToJS(reactContext!!, wrapperView!!, VIEW_EVENT, index)
        }
    }

    override fun onImageZoomed(index: Int) {
        if (wrapperView != null && reactContext != null) {
            fireToJS(reactContext!!, wrapperView!!, ZOOM_EVENT, index)
        }
    }
}
