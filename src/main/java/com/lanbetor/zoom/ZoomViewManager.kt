/*
 * Exposes a React Native view that hosts a native pager fragment. A "create" command finds the
 * target child view by React tag and starts a per-frame layout loop on it. It then puts a
 * ViewPagerFragment, built from a string list and a start index, into the root's container and
 * registers this manager as its listener. Close and page-change callbacks go back to JS as onClose
 * and onPageChange events. "delete" or dropping the view stops the loop and removes the fragment.
 * rootView and themedReactContext hold only the latest create and instance, so events go to the
 * most recent view.
 */
package com.lanbetor.zoom

import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Build
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.fullstory.FS

class ZoomViewManager(private val reactContext: ReactApplicationContext) : SimpleViewManager<FrameLayout>(),
    ZoomEventListener {
    /**
     * Holds the latest strings from the data prop; it stays null until the prop arrives with a
     * non-null array.
     */
    private var mValues: List<String>? = null
    /**
     * View found by the last create; event callbacks target its id and return early while it is
     * null.
     */
    private var rootView: View? = null
    private var themedReactContext: ThemedReactContext? = null
    /**
     * Current self-reposting frame callback, or null when no loop runs; kept so stopLayoutLoop can
     * remove it.
     */
    private var layoutLoop: Choreographer.FrameCallback? = null
    companion object {
        private const val REACT_CLASS = "ZoomViewManager"
        private const val REGISTRATION_NAME = "registrationName"
        private const val ON_CLOSE = "onClose"
        private const val ON_PAGE_CHANGE = "onPageChange"
        /**
         * receiveCommand parses the command id with toInt, so these ids reach it as the strings
         * "1" and "2".
         */
        private const val COMMAND_CREATE = 1
        private const val COMMAND_DELETE = 2
    }

    override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
        themedReactContext = reactContext
        return FrameLayout(reactContext)
    }

    override fun receiveCommand(root: FrameLayout, commandId: String, array: ReadableArray?) {
        super.receiveCommand(root, commandId, array)
        // A null argument array throws IllegalArgumentException; argument 0 is the React tag of
        // the view to host into.
        val args = requireNotNull(array)

        val reactNativeViewId = args.getInt(0)
        // Create expects [tag, string array, start index]; unknown ids do nothing.
        when (commandId.toInt()) {
            COMMAND_CREATE -> createFragment(root, reactNativeViewId, args.getArray(1)!!, args.getInt(2))
            COMMAND_DELETE -> cleanupFragment(root)
        }

    }
    private fun cleanupFragment(root: FrameLayout) {
        // Stops the loop first so no later frame lays the view out again while its fragment is
        // removed.
        stopLayoutLoop()
        removeFragment(root)
        val activity: FragmentActivity = this.reactContext.currentActivity as FragmentActivity
        // Orientation is forced back to portrait on every delete.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // insetsController exists only from API 30, so on older versions the bars are left as they
        // are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val window  = activity.window
            val insetsController  = window?.insetsController
            insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }


    }
    private fun createFragment(root: FrameLayout, reactNativeViewId: Int, array: ReadableArray, startItem: Int) {
        val parentView = root.findViewById<ViewGroup>(reactNativeViewId)
        rootView = parentView
        // Replaces any loop left from an earlier create before the fragment is attached.
        setupLayout(parentView!!)

        // Each element must be a String; any other type makes the cast throw ClassCastException.
        val strings = array.toArrayList().map { it as String }
        val assetList = strings.toList()

        val themedContext = themedReactContext
        // With no view instance created yet this is null, so no fragment is shown, although the
        // layout loop still runs.
        if (themedContext != null) {
            //Fragment to be shown
            val zoomFragment = ViewPagerFragment(assetList, themedContext, startItem)
            val activity: FragmentActivity = this.reactContext.currentActivity as FragmentActivity

            //Launch
            activity.supportFragmentManager.beginTransaction().replace(root.id, zoomFragment,"TAG")
                .commit()
            // Routes the fragment's close and page callbacks to onCloseEventFired and
            // onPageChange.
            zoomFragment.setZoomListener(this)
        }

    }
    private fun fireToJS(message: String, themedContext: ThemedReactContext,view: View,eventName:String) {
        val event = Arguments.createMap()
        event.putString("message", message)
        // Sends a direct event to the view with this id, carrying a single message field under the
        // registered event name.
        themedContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, eventName, event)
    }
    private fun manuallyLayoutChildren(view: View) {

        // Uses the whole display size rather than the parent's: on a 1080x2400 display the view is
        // measured and laid out at exactly 1080 by 2400 from origin 0,0.
        val height: Int = Resources.getSystem().displayMetrics.heightPixels
        val width:Int = Resources.getSystem().displayMetrics.widthPixels
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, width, height)
    }
    /**
     * React Native does not lay out natively added children, so this re-measures and re-lays out
     * the view every frame, until delete, the view's drop or the next create.
     */
    private fun setupLayout(view: View) {
        stopLayoutLoop()
        // Lays the view out again on every frame
        layoutLoop = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                manuallyLayoutChildren(view)
                // Fires global-layout listeners so code watching the view's layout runs after each
                // manual pass.
                view.viewTreeObserver.dispatchOnGlobalLayout()
                // Re-posting itself makes this loop run until stopLayoutLoop removes it.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }.also { Choreographer.getInstance().postFrameCallback(it) }
    }

    private fun stopLayoutLoop() {
        layoutLoop?.let { Choreographer.getInstance().removeFrameCallback(it) }
        layoutLoop = null
    }

    /** Removes the pager fragment shown in [root], so its pages and their players go with it. */
    private fun removeFragment(root: FrameLayout) {
        val fragmentManager = (reactContext.currentActivity as? FragmentActivity)?.supportFragmentManager ?: return
        // commitAllowingStateLoss lets removal go ahead even after the activity saved its state,
        // where commit would throw.
        fragmentManager.findFragmentById(root.id)?.let { fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
    }

    override fun onDropViewInstance(view: FrameLayout) {
        super.onDropViewInstance(view)
        // Tears down like delete but leaves orientation and system bars unchanged.
        stopLayoutLoop()
        removeFragment(view)
    }

    override fun getCommandsMap(): Map<String, Int> {
        return mapOf(
            "create" to COMMAND_CREATE,
            "delete" to COMMAND_DELETE,
        )
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.builder<String, Any>()
            .put(ON_CLOSE, MapBuilder.of(REGISTRATION_NAME, ON_CLOSE))
            .put(ON_PAGE_CHANGE, MapBuilder.of(REGISTRATION_NAME, ON_PAGE_CHANGE))
            .build()
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun onCloseEventFired() {
        // Clears the no-limits window flag even when no view was created, before the early return
        // below.
        this.reactContext.currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        val viewGroup = rootView ?: return
        viewGroup.viewTreeObserver.dispatchOnGlobalLayout()

        themedReactContext?.let { fireToJS("CLOSE", it,viewGroup,ON_CLOSE) }
    }

    override fun onPageChange(page: Int) {
        val viewGroup = rootView ?: return
        // The page index travels as its decimal string, so page 3 arrives in JS as message "3".
        themedReactContext?.let { fireToJS(page.toString(), it,viewGroup,ON_PAGE_CHANGE) }
    }

    @ReactProp(name = "forceUpdate")
    fun setForceUpdate(view: View, integer: Int?) {
        // The prop value is only logged; no view state changes.
        FS.log_d("Acme", "Force UI Update" + integer
        )
    }
    @ReactProp(name = "data")
    fun setValues(view: View, array:ReadableArray?) {

        // A null prop keeps the previous list; a non-string element throws on the cast.
        array?.toArrayList()?.let { list -> mValues = list.map { it as String }.toList() }
    }
}
