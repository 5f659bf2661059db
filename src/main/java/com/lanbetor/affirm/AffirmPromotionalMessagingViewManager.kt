/*
 * Bridges a native promotional-message view to React Native. createViewInstance builds the view
 * and stores the context, and the "total" prop turns an amount string into an Affirm promotion
 * request whose callback fills the view's title and link text. After a successful fetch, tapping
 * the view sends an "onOpen" event to JavaScript through fireToJS and then opens the Affirm
 * promotion. Activity results go to Affirm's prequal handling first. Prequal errors and promotion
 * failures are reported to Crashlytics.
 */
package com.lanbetor.affirm

import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.affirm.android.Affirm
import com.affirm.android.AffirmColor
import com.affirm.android.AffirmLogoType
import com.affirm.android.AffirmRequest
import com.affirm.android.PromotionCallback
import com.affirm.android.exception.AffirmException
import com.affirm.android.model.PromoPageType
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.fullstory.FS
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanbetor.R
import java.math.BigDecimal

class AffirmPromotionalMessagingViewManager(private val reactApplicationContext:
                                            ReactApplicationContext):
SimpleViewManager<LinearLayout>(), Affirm.PrequalCallbacks, ActivityEventListener {

    var affirmButtonView: AffirmPromotionalButtonView? = null
  /**
   * Holds the context of the most recently created view. setTotal reads it, so a total set before
   * any view exists fetches nothing.
   */
  var reactContext: ThemedReactContext? = null
    private lateinit var mCheckoutItem: RTGAffirmCheckoutItem

  override fun createViewInstance(reactContext: ThemedReactContext) : AffirmPromotionalButtonView{
    // Registering here lets onActivityResult and onNewIntent below be called. It is added again
    // each time a view is created.
    reactApplicationContext.addActivityEventListener(this)
    this.reactContext = reactContext

    val view = AffirmPromotionalButtonView(reactContext)
    affirmButtonView = view
    return view
  }

  /**
   * Sends a map with one "message" entry to JavaScript under the given event name, addressed to
   * the view's id. The name must be exported in getExportedCustomDirectEventTypeConstants for a JS
   * prop to receive it.
   */
  fun fireToJS(
    message: String,
    name: String,
    reactContext: ThemedReactContext,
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

    @ReactProp(name = "affirmConfig")
    fun setAffirmConfig(view: View, data: ReadableMap?) = initializeAffirm(data)

    @ReactProp(name = "total")
    fun setTotal(view: View, total: String?) {
        val promoRequest: AffirmRequest?
        val totalDouble = total?.toDouble()
        // These views are looked up on the view whose total is set.
        val promoTitleTextView = view.findViewById<TextView>(R.id.tv_promo_title)
        val promoLearnMoreTextView = view.findViewById<TextView>(R.id.tv_promo_learn_more)

        val promoRequestData = Affirm.PromoRequestData.Builder(
            BigDecimal.valueOf(totalDouble ?: 0.0),
            false).setAffirmLogoType(AffirmLogoType.AFFIRM_DISPLAY_TYPE_LOGO).setAffirmColor(AffirmColor.AFFIRM_COLOR_TYPE_BLUE_BLACK)
            .setPageType(PromoPageType.PRODUCT).build()
        // With no stored context the request stays null and nothing is fetched.
        promoRequest = reactContext?.let { context ->
            Affirm.fetchPromotion(promoRequestData, 52f, context,
              object: PromotionCallback {
                override fun onFailure(error: AffirmException) {
                    FirebaseCrashlytics.getInstance().recordException(
                      Exception("Affirm Promo Error: $error")
                    )
                }

                override fun onSuccess(
                    displayMessage: SpannableString?,
                    explanationLinkConfirmed: Boolean
                ) {
                    // Writes to the TextViews found when the total was set. If either was not
                    // found inside view, the ?. calls skip it.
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

                    val promoActivity = reactContext?.currentActivity

                    // The click listener is attached only if an Activity is current when the fetch
                    // succeeds, since onPromotionClick needs it.
                    promoActivity?.let { currentActivity ->
                        view.setOnClickListener {
                            reactContext?.let { currentContext ->
                                fireToJS("Opened Promotion Modal", "onOpen", currentContext, view)
                            }
                            Affirm.onPromotionClick(
                              currentActivity,
                              promoRequestData,
                              explanationLinkConfirmed
                            )
                        }
                    }
                }
               })
        }
        // Starts the request returned by fetchPromotion. A null request is skipped.
        promoRequest?.create()
    }

    /**
     * Reached through Affirm's prequal flow, because onActivityResult passes this manager to
     * handlePrequalData. The error text is wrapped in an Exception for Crashlytics to record.
     */
    override fun onAffirmPrequalError(error: String?) {
        FirebaseCrashlytics.getInstance().recordException(Exception("Affirm Prequal Error: $error"))
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that handlePrequalData accepts return early and are not logged.
        if (Affirm.handlePrequalData(this, requestCode, resultCode, data)) return
        FS.log_d("RTG", "ON ACTIVITY RESULT $requestCode $resultCode $data")
    }

    override fun onNewIntent(intent: Intent?) {
        FS.log_d("RTG", "ON NEW INTENT $intent")
    }

  /**
   * Maps each event name to its registrationName, so JS props with those names receive events sent
   * by fireToJS.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
    return MapBuilder.builder<String, Any>()
      .put(ERROR_EVENT, MapBuilder.of(REGISTRATION_NAME, ERROR_EVENT))
      .put(OPEN_EVENT, MapBuilder.of(REGISTRATION_NAME, OPEN_EVENT))
      .build()
  }

  private companion object {
    private const val ERROR_EVENT = "onError"
    private const val OPEN_EVENT = "onOpen"
    private const val REGISTRATION_NAME = "registrationName"
  }
}
