/*
 * Connects a React Native Affirm checkout button to the Affirm Android SDK. JavaScript sets
 * address, checkout and product props, and each is decoded into a record stored against its view.
 * A tap builds an Affirm checkout from that view's four records and starts it, but only when all
 * four are present. The SDK's result comes back through onActivityResult and handleCheckoutData,
 * which call this class's checkout callbacks. Those callbacks send onSuccess, onCancellation or
 * onError to the most recently tapped button.
 */
package com.lanbetor.affirm

import com.affirm.android.model.Address as AffirmAddress
import com.affirm.android.model.Billing as AffirmBilling
import com.affirm.android.model.CardDetails as AffirmCardDetails
import com.affirm.android.model.Checkout as AffirmCheckout
import com.affirm.android.model.Currency as AffirmCurrency
import com.affirm.android.model.Item as AffirmItem
import com.affirm.android.model.Name as AffirmName
import com.affirm.android.model.Shipping as AffirmShipping
import com.affirm.android.model.VcnReason as AffirmVcnReason
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.affirm.android.Affirm
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.fullstory.FS
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.facebook.react.common.MapBuilder
import com.lanbetor.R
import java.math.BigDecimal
import java.util.WeakHashMap

/**
 * One manager serves every button instance, so the props are kept per view; the context and
 * callback target held below are single fields, taken from the button whose checkout started last.
 */
class AffirmButtonViewManager(private var reactApplicationContext: ReactApplicationContext) : SimpleViewManager<LinearLayout>(), ActivityEventListener, Affirm.CheckoutCallbacks, Affirm.PrequalCallbacks {

    /**
     * Event names sent to JavaScript; each one is registered under its own name so a JS prop with
     * that name receives it.
     */
    private companion object {
        private const val SUCCESS_EVENT = "onSuccess"
        private const val CANCELLED_EVENT = "onCancellation"
        private const val ERROR_EVENT = "onError"
        private const val OPEN_EVENT = "onOpen"
        private const val REGISTRATION_NAME = "registrationName"
    }

    /**
     * Weak keys let an entry go once nothing else holds its view, so props of unmounted buttons
     * are not kept.
     */
    private val mShippingAddress = WeakHashMap<View, RTGAffirmAddress?>()
    private val mBillingAddress = WeakHashMap<View, RTGAffirmAddress?>()
    private val mCheckoutItem = WeakHashMap<View, RTGAffirmCheckoutItem?>()
    private val mProductItems = WeakHashMap<View, List<RTGAffirmProductItem>>()
    /**
     * Set on every tap before checkout starts; the checkout callbacks send their events to this
     * view and do nothing while it is null.
     */
    private var affirmButtonView: AffirmButtonView? = null
    /**
     * Overwritten by every createViewInstance call, so it holds the context of the most recently
     * created button, not necessarily the tapped one.
     */
    private var reactContext: ThemedReactContext? = null

    override fun createViewInstance(reactContext: ThemedReactContext): AffirmButtonView {
        // Without this listener, the result of the Affirm checkout activity would never reach
        // onActivityResult and no callback would fire.
        reactApplicationContext.addActivityEventListener(this)

        this.reactContext = reactContext
        val view = AffirmButtonView(reactContext)

        view.apply {
            this.findViewById<ConstraintLayout>(R.id.affirm_button)?.apply {
                setOnClickListener {
                    // A tap is ignored when there is no activity to launch from, or when
                    // checkoutModel finds a prop missing.
                    val context = reactContext.currentActivity ?: return@setOnClickListener
                    val model = checkoutModel(view) ?: return@setOnClickListener
                    // Recorded before the checkout starts so the later callbacks can reach this
                    // button.
                    affirmButtonView = view
                    // onOpen reaches JavaScript before the Affirm screen is launched.
                    reactContext.let { fireToJS("Affirm Opened", OPEN_EVENT, it, view) }
                    Affirm.startCheckout(
                        context,
                        model,
                        false
                    )
                }
            }
        }

        return view
    }

    /**
     * Returns null unless all four props have been set for this view. For example, a button with
     * both addresses and products but no checkoutItem returns null, and its tap does nothing.
     */
    private fun checkoutModel(view: View): AffirmCheckout? {
        val shippingAddress = mShippingAddress[view] ?: return null
        val billingAddress = mBillingAddress[view] ?: return null
        val checkoutItem = mCheckoutItem[view] ?: return null
        val products = mProductItems[view] ?: return null
        val items: MutableMap<String, AffirmItem> = HashMap()

        // A later product with the same SKU replaces the earlier one, so their quantities are not
        // combined.
        for (item in products) {
            val product = AffirmItem.builder()
                .setDisplayName(item.displayName)
                .setImageUrl(item.imageUrl)
                .setQty(item.quantity)
                .setSku(item.sku)
                .setUnitPrice(BigDecimal.valueOf(item.price))
                .setUrl(item.url)
                .build()
            // Items are keyed by SKU, so two products that share a display name both stay.
            items[item.sku] = product
        }

        // The same name is used for shipping and billing.
        val name: AffirmName = AffirmName.builder()
            .setFull(checkoutItem.name)
            .build()

        // Shipping and billing are built the same way, each from its own stored address.
        val shipping: AffirmShipping = AffirmShipping.builder()
            .setAddress(
                AffirmAddress.builder()
                    .setCity(shippingAddress.city)
                    .setCountry(shippingAddress.country)
                    .setLine1(shippingAddress.addressLine1)
                    .setLine2(shippingAddress.addressLine2)
                    .setState(shippingAddress.state)
                    .setZipcode(shippingAddress.zip)
                    .build(),
            )
            .setName(name)
            .build()

        val billing: AffirmBilling = AffirmBilling.builder()
            .setAddress(
                AffirmAddress.builder()
                    .setCity(billingAddress.city)
                    .setCountry(billingAddress.country)
                    .setLine1(billingAddress.addressLine1)
                    .setLine2(billingAddress.addressLine2)
                    .setState(billingAddress.state)
                    .setZipcode(billingAddress.zip)
                    .build(),
            )
            .setName(name)
            .build()

        // Shipping, tax and total are passed exactly as JavaScript gave them and are not derived
        // from the items. The currency is always USD.
        val checkout: AffirmCheckout = AffirmCheckout.builder()
            .setItems(items)
            .setBilling(billing)
            .setShipping(shipping)
            .setShippingAmount(BigDecimal.valueOf(checkoutItem.shippingAmount))
            .setTaxAmount(BigDecimal.valueOf(checkoutItem.taxAmount))
            .setTotal(BigDecimal.valueOf(checkoutItem.totalAmount))
            .setOrderId(checkoutItem.orderId)
            .setCurrency(AffirmCurrency.USD)
            .build()

        return checkout
    }

    /**
     * Sends a direct event to the JS component whose React tag equals view.id, with a payload of
     * the form {message: "..."}.
     */
    private fun fireToJS(message: String, eventName: String, reactContext: ThemedReactContext, view: View) {
        val arguments = Arguments.createMap()
        arguments.putString("message", message)
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            view.id,
            eventName,
            arguments,
        )
    }

    /**
     * Maps each event to a registrationName of the same name, for example onSuccess to
     * {registrationName: "onSuccess"}, so JS handler props receive it.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.builder<String, Any>()
            .put(SUCCESS_EVENT, MapBuilder.of(REGISTRATION_NAME, SUCCESS_EVENT))
            .put(ERROR_EVENT, MapBuilder.of(REGISTRATION_NAME, ERROR_EVENT))
            .put(CANCELLED_EVENT, MapBuilder.of(REGISTRATION_NAME, CANCELLED_EVENT))
            .put(OPEN_EVENT, MapBuilder.of(REGISTRATION_NAME, OPEN_EVENT))
            .build()
    }

    /**
     * The name JavaScript uses to look up this view manager.
     */
    override fun getName(): String {
        return "AffirmButtonView"
    }

    /**
     * Every activity result is passed to Affirm, which reports checkout outcomes through the
     * callbacks below.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        Affirm.handleCheckoutData(this, requestCode, resultCode, data)
    }

    /**
     * New intents are only logged.
     */
    override fun onNewIntent(intent: Intent?) {
        FS.log_d("ShopApp", "ON NEW INTENT $intent")
    }

    /**
     * Each update of this prop is passed on to initializeAffirm; the view argument is not used.
     */
    @ReactProp(name = "affirmConfig")
    fun setAffirmConfig(
        view: View,
        data: ReadableMap?,
    ) = initializeAffirm(data)

    /**
     * Sets this view's billing address. A null prop clears the stored value, so the next tap does
     * nothing until an address is set again.
     */
    @ReactProp(name = "billingAddress")
    fun setBillingAddressData(
        view: View,
        data: ReadableMap?,
    ) {
        // toHashMap gives JS numbers as Doubles, so after the toString below a number like 12
        // becomes the string "12.0".
        val hashMap = data?.toHashMap()

        val serializableMap = hashMap?.let { map ->
            map.entries.map {
                it.key.toString() to it.value.toString()
            }.toMap()
        }

        // ignoreUnknownKeys lets JavaScript send extra keys without decoding failing.
        val json = Json { ignoreUnknownKeys = true }
        // A null prop encodes to "null", which decodes to null and clears the field.
        val jsonString = json.encodeToString(serializableMap)

        // The text-only map is round-tripped through JSON to build the record type.
        mBillingAddress[view] = json.decodeFromString<RTGAffirmAddress?>(jsonString)
    }

    /**
     * Works like setBillingAddressData, but stores the shipping address.
     */
    @ReactProp(name = "shippingAddress")
    fun setShippingAddressData(
        view: View,
        data: ReadableMap?,
    ) {
        val hashMap = data?.toHashMap()
        val serializableMap = hashMap?.let { map ->
            map.entries.map {
                it.key.toString() to it.value.toString()
            }.toMap()
        }

        val json = Json { ignoreUnknownKeys = true }
        val jsonString = json.encodeToString(serializableMap)

        mShippingAddress[view] = json.decodeFromString<RTGAffirmAddress?>(jsonString)
    }

    /**
     * Works like the address setters; amounts and the order id arrive as text and are decoded by
     * RTGAffirmCheckoutItem's serializer.
     */
    @ReactProp(name = "checkoutItem")
    fun setCheckoutItem(
        view: View,
        data: ReadableMap?,
    ) {
        val hashMap = data?.toHashMap()
        val serializableMap = hashMap?.let { map ->
            map.entries.map {
                it.key.toString() to it.value.toString()
            }.toMap()
        }

        val json = Json { ignoreUnknownKeys = true }
        val jsonString = json.encodeToString(serializableMap)

        mCheckoutItem[view] = json.decodeFromString<RTGAffirmCheckoutItem?>(jsonString)
    }

    /**
     * Unlike the other props, a null array returns early and leaves the previous product list in
     * place.
     */
    @ReactProp(name = "product")
    fun setProduct(
        view: View,
        data: ReadableArray?,
    ) {
        val products = data?.toArrayList() ?: return
        val productItems = ArrayList<RTGAffirmProductItem>()

        for (product in products) {
            // Only map entries are converted.
            val hashMap = if (product is HashMap<*, *>) product else null
            val json = Json { ignoreUnknownKeys = true }
            val serializableMap = hashMap?.let { map ->
                map.entries.map {
                    it.key.toString() to it.value.toString()
                }.toMap()
            }

            val jsonString = json.encodeToString(serializableMap)
            productItems.add(json.decodeFromString<RTGAffirmProductItem>(jsonString))
        }

        // Replaces this view's whole list, so products left out of a later update are dropped.
        mProductItems[view] = productItems
    }

    /**
     * A null message falls back to the fixed text. The exception is recorded even when no tapped
     * button is known and no event can be sent.
     */
    override fun onAffirmCheckoutError(errorMessage: String?) {
        val exception = Exception("Affirm Checkout Error: $errorMessage")
        // JavaScript gets onError, and the error is recorded in Crashlytics.
        val context = reactContext
        val view = affirmButtonView
        if (context != null && view != null) fireToJS(errorMessage ?: "Affirm Checkout Error", ERROR_EVENT, context, view)
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    /**
     * Prequalification is not used; its errors are only logged.
     */
    override fun onAffirmPrequalError(errorMessage: String?) {
        FS.log_d("ShopApp", "Prequal is not supported.")
    }

    /**
     * If no button has been tapped or no context exists, the cancellation is dropped without any
     * event.
     */
    override fun onAffirmCheckoutCancelled() {
        val context = reactContext ?: return
        val view = affirmButtonView ?: return
        fireToJS("User Cancelled Checkout", CANCELLED_EVENT, context, view)
    }

    /**
     * This and the three VCN handlers below are not overrides; they only log.
     */
    fun onAffirmVcnCheckoutSuccess(cardDetails: AffirmCardDetails) {
        FS.log_d("ShopApp", "VCN Checkout is not supported.")
    }

    fun onAffirmVcnCheckoutCancelledReason(vcnReason: AffirmVcnReason) {
        FS.log_d("ShopApp", "VCN Checkout is not supported.")
    }

    fun onAffirmVcnCheckoutCancelled() {
        FS.log_d("ShopApp", "VCN Checkout is not supported.")
    }

    fun onAffirmVcnCheckoutError(errorMessage: String?) {
        FS.log_d("ShopApp", "VCN Checkout is not supported.")
    }

    /**
     * The checkout token is sent to JavaScript as the message of onSuccess.
     */
    override fun onAffirmCheckoutSuccess(token: String) {
        val context = reactContext ?: return
        val view = affirmButtonView ?: return
        fireToJS(token, SUCCESS_EVENT, context, view)
    }
}
