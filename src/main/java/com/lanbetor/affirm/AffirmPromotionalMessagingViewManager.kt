package com.lanbetor.affirm

import E3.w0_2
import Y5.e_2
import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.affirm.android.B_2
import com.affirm.android.b_2
import com.affirm.android.f_2
import com.affirm.android.l_2
import com.affirm.android.o_2
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.e0_2
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.fullstory.FS
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.math.BigDecimal

class AffirmPromotionalMessagingViewManager(private val reactApplicationContext:
                                            ReactApplicationContext):
SimpleViewManager<LinearLayout>(), b_2.g_2, ActivityEventListener {

    /**
     * Only the most recently created view is kept; earlier instances are no longer reachable from
     * here.
     */
    var affirmButtonView: AffirmPromotionalButtonView? = null
  var reactContext: e0_2? = null
    private lateinit var mCheckoutItem: RTGAffirmCheckoutItem

  override fun createViewInstance(reactContext: e0_2) : AffirmPromotionalButtonView{
    // This runs for every view instance, so the manager is added as a listener once per view
    // created.
    reactApplicationContext.addActivityEventListener(this)
    this.reactContext = reactContext

    val view = AffirmPromotionalButtonView(reactContext)
    affirmButtonView = view
    return view
  }

  fun fireToJS(
    message: String,
    name: String,
    reactContext: e0_2,
    view: View
  ) {
    val event = Arguments.createMap().apply {
        putString("message", message)
    }
    reactContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(view.id, name, event)
  }

    override fun getName(): String {
        return "AffirmPromotionalMessagingView"
    }

    @ReactProp(name = "total")
    fun setTotal(view: View, total: String?) {
        val promoRequest: o_2?
        val totalDouble = total?.toDouble()
        // These views are looked up on the most recently created view instance, not on the view
        // passed in.
        val promoTitleTextView = affirmButtonView?.findViewById<TextView>(R.id.tv_promo_title)
        val promoLearnMoreTextView = affirmButtonView?.findViewById<TextView>(R.id.tv_promo_learn_more)

        val promoRequestData = b_2.h_2.a_2(
            BigDecimal.valueOf(totalDouble ?: 0.0),
            false).c(l_2.AFFIRM_DISPLAY_TYPE_LOGO).b(f_2.AFFIRM_COLOR_TYPE_BLUE_BLACK)
            .d(w0_2.PRODUCT).a()
        // Until createViewInstance has run, reactContext is null, so no request is built and
        // create() at the end does nothing.
        promoRequest = reactContext?.let { context ->
            b_2.e(promoRequestData, 52f, context,
              object: B_2 {
                override fun onFailure(error: D3.b_2) {
                    FirebaseCrashlytics.getInstance().recordException(
                      Exception("Affirm Promo Error: $error")
                    )
                }

                override fun onSuccess(
                    displayMessage: SpannableString?,
                    explanationLinkConfirmed: Boolean
                ) {
                    promoTitleTextView?.text = displayMessage

                    val primaryTextColor = reactContext?.getColor(R.color.affirm_primary_text_color)
                    if (primaryTextColor != null) {
                        promoTitleTextView?.setTextColor(primaryTextColor)
                    }

                    val primaryLinkColor = reactContext?.getColor(R.color.affirm_primary_link_color)
                    if (primaryLinkColor != null) {
                        promoLearnMoreTextView?.setTextColor(primaryLinkColor)
                    }
                    promoLearnMoreTextView?.text = "LEARN MORE"

                    // The activity is read when the message arrives, not when the view is tapped.
                    val promoActivity = reactContext?.currentActivity
                    val promoRequestData = promoRequestData

                    // If there is no current activity when the message arrives, no click handler
                    // is set and tapping does nothing.
                    promoActivity?.let { currentActivity ->
                        affirmButtonView?.setOnClickListener {
                            // JS gets the open event before the modal is launched.
                            reactContext?.let { currentContext ->
                                fireToJS("Opened Promotion Modal", "onOpen", currentContext, view)
                            }
                            b_2.j(
                              currentActivity,
                              promoRequestData,
                              explanationLinkConfirmed
                            )
                        }
                    }
                }
               })
        }
        promoRequest?.create()
    }

    override fun onAffirmPrequalError(error: String?) {
        FirebaseCrashlytics.getInstance().recordException(Exception("Affirm Prequal Error: $error"))
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that the b_2.g call accepts return early and are not logged.
        if (b_2.g(this, requestCode, resultCode, data)) return
        FS.log_d("RTG", "ON ACTIVITY RESULT $requestCode $resultCode $data")
    }

    override fun onNewIntent(intent: Intent?) {
        FS.log_d("RTG", "ON NEW INTENT $intent")
    }

  /**
   * These names must match the event names passed to fireToJS; "onOpen" is written out literally
   * there and must stay equal to OPEN_EVENT.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
    return e_2.a<String, Any>()
      .b(ERROR_EVENT, e_2.d(REGISTRATION_NAME, ERROR_EVENT))
      .b(OPEN_EVENT, e_2.d(REGISTRATION_NAME, OPEN_EVENT))
      .a()
  }

  private companion object {
    private const val ERROR_EVENT = "onError"
    private const val OPEN_EVENT = "onOpen"
    private const val REGISTRATION_NAME = "registrationName"
  }
}
