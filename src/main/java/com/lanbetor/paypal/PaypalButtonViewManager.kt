/*
 * Connects a React Native button view to the Braintree PayPal checkout flow. Props set from JS
 * (price, products, display name, express flag, shipping address and the client-token endpoint)
 * are kept in fields on the manager. The button stays disabled until the endpoint yields a token
 * and a PayPalClient. A tap shows a blocking spinner, fires onOpen and builds a checkout request;
 * the launched browser flow's pending request is saved in PaypalStore and read back in
 * onHostResume when the app returns. That result is tokenized, and the nonce or a cancellation
 * reaches JS as an onSuccess or onClose event.
 */
package com.lanbetor.paypal

import android.app.AlertDialog
import android.net.Uri
import android.util.Patterns
import android.view.View
import androidx.activity.ComponentActivity
import clienttoken.TokenFetcher
import com.braintreepayments.api.core.PostalAddress
import com.braintreepayments.api.paypal.PayPalAccountNonce
import com.braintreepayments.api.paypal.PayPalCheckoutRequest
import com.braintreepayments.api.paypal.PayPalClient
import com.braintreepayments.api.paypal.PayPalLauncher
import com.braintreepayments.api.paypal.PayPalLineItem
import com.braintreepayments.api.paypal.PayPalLineItemKind
import com.braintreepayments.api.paypal.PayPalPaymentAuthRequest
import com.braintreepayments.api.paypal.PayPalPaymentAuthResult
import com.braintreepayments.api.paypal.PayPalPendingRequest
import com.braintreepayments.api.paypal.PayPalResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanbetor.affirm.RTGAffirmAddress
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.lanbetor.R

/**
 * One manager holds one set of fields, so mView, mContext and the props reflect the most recently
 * created view and the latest prop updates. Registering as a lifecycle listener is what lets
 * onHostResume pick up the result of the browser flow.
 */
class PaypalButtonViewManager : SimpleViewManager<PaypalButtonView>(), LifecycleEventListener {

  /**
   * Rebuilt on every tap by createLoadingSpinner, then hidden and dismissed by onPayPalSuccess or
   * onPayPalFailure.
   */
  private var loadingDialog: AlertDialog? = null
  private var mView: PaypalButtonView? = null
  private var mContext: ThemedReactContext? = null
  private var mPrice: String? = null
  private var mIsExpress = false
  /**
   * Starts true and becomes false only inside the token fetch callback, so taps are ignored until
   * a PayPalClient exists; each new endpoint value disables the button again.
   */
  private var disabled = true

  /**
   * Decoded by setProduct and turned into line items only for non-express checkout.
   */
  private var mProducts: List<PaypalProduct> = emptyList()
  private var mDisplayName = ""
  /**
   * Stays null until the shippingAddress prop is set; non-express checkout then needs a two-letter
   * country code in it.
   */
  private var shippingAddress: RTGAffirmAddress? = null
  private var paypalClient: PayPalClient? = null
  private var paypalLauncher: PayPalLauncher? = null

  override fun getName(): String {
    return "PaypalButtonView"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): PaypalButtonView {
    val v = PaypalButtonView(reactContext)
    mView = v
    reactContext.addLifecycleEventListener(this)
    mContext = reactContext

    // Created here so that onHostResume has a launcher even before a token arrives; the token
    // callback replaces it.
    paypalLauncher = PayPalLauncher()

    v.setOnClickListener { onPaypalTapped(reactContext) }
    return v
  }

  /**
   * Each of the four event names maps to itself as its registration name, so the JS prop with the
   * same name receives what fireToJS sends.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return MapBuilder.of<String, Any>(
      SUCCESS_EVENT, MapBuilder.of(REGISTRATION_NAME, SUCCESS_EVENT),
      FAILURE_EVENT, MapBuilder.of(REGISTRATION_NAME, FAILURE_EVENT),
      CLOSE_EVENT, MapBuilder.of(REGISTRATION_NAME, CLOSE_EVENT),
      OPEN_EVENT, MapBuilder.of(REGISTRATION_NAME, OPEN_EVENT))
  }

  /**
   * Wraps the message in an Exception, so it takes the non-cancel path of onPayPalFailure: the
   * spinner is dismissed and the error is recorded in Crashlytics.
   */
  fun onAuthorizationFailure(error: String) {
    onPayPalFailure(Exception("Authorization Failure: $error"))
  }

  private fun completePayPalFlow(paymentAuthResult: PayPalPaymentAuthResult.Success) {
    paypalClient?.tokenize(paymentAuthResult) { result ->
      when (result) {
        is PayPalResult.Cancel -> {
          onPayPalFailure(Exception("User has canceled"))
        }

        is PayPalResult.Failure -> {
          onPayPalFailure(result.error)
        }

        is PayPalResult.Success -> {
          handlePayPalResult(result)
        }
      }
    }
  }

  /**
   * Every product becomes a DEBIT item, and its quantity is sent as text; a quantity of 3 is sent
   * as "3".
   */
  private fun createLineItems(products: List<PaypalProduct>): List<PayPalLineItem> {
    return products.map { product ->
      PayPalLineItem(
        kind = PayPalLineItemKind.DEBIT,
        name = product.name,
        quantity = product.quantity.toString(),
        unitAmount = product.unitAmount
      )
    }
  }

  /**
   * Dismisses any earlier dialog before building a new one, so repeated taps don't stack dialogs.
   * The dialog can't be cancelled, so it stays up until a success or failure handler removes it.
   */
  private fun createLoadingSpinner(reactContext: ThemedReactContext) {
    if (loadingDialog != null) {
      loadingDialog?.hide()
      loadingDialog?.dismiss()
    }

    val dialogBuilder = AlertDialog.Builder(mContext, R.style.loadingDialogTheme)
    dialogBuilder.setView(reactContext.currentActivity?.layoutInflater?.inflate(R.layout.loading_spinner, null))
    dialogBuilder.setCancelable(false)
    loadingDialog = dialogBuilder.create()
  }

  /**
   * Copies the address prop field by field; if no address was set, every field except
   * recipientName is null.
   */
  private fun createPaypalPostalAddress(): PostalAddress {
    val paypalPostalAddress = PostalAddress()
    paypalPostalAddress.recipientName = mDisplayName
    paypalPostalAddress.streetAddress = shippingAddress?.addressLine1
    paypalPostalAddress.extendedAddress = shippingAddress?.addressLine2
    paypalPostalAddress.postalCode = shippingAddress?.zip
    paypalPostalAddress.locality = shippingAddress?.city
    paypalPostalAddress.region = shippingAddress?.state
    paypalPostalAddress.countryCodeAlpha2 = shippingAddress?.country
    return paypalPostalAddress
  }

  /**
   * Every value is sent as a string under its key, aimed at the view's id; with a null context
   * nothing is sent.
   */
  private fun fireToJS(event: Map<String, String>, reactContext: ThemedReactContext?, view: View, eventName: String) {
    val eventData = Arguments.createMap()
    for ((key, value) in event) {
      eventData.putString(key, value)
    }
    val eventEmitter = reactContext?.getJSModule(RCTEventEmitter::class.java)
    eventEmitter?.receiveEvent(view.id, eventName, eventData)
  }

  private fun getPendingRequest(): PayPalPendingRequest.Started? {
    return mContext?.let { PaypalStore.getInstance().getPayPalPendingRequest(it) }
  }

  private fun handlePayPalResult(result: PayPalResult.Success) {
    val nonce = result.nonce
    nonce?.let { onPayPalSuccess(it) }
  }

  /**
   * Needs an explicit http or https scheme on top of Patterns.WEB_URL, which also matches host
   * names that have no scheme.
   */
  private fun isValidUrl(url: String): Boolean {
    return (url.startsWith("http://") || url.startsWith("https://")) && Patterns.WEB_URL.matcher(url).matches()
  }

  private fun clearPendingRequest() {
    mContext?.let { PaypalStore.getInstance().clearPayPalPendingRequest(it) }
  }

  private fun startPayPalCheckout() {
    // Without a price no request is built; the failure path takes down the spinner shown by
    // onPaypalTapped.
    val price = mPrice ?: return onPayPalFailure(Exception("Missing price"))

    val payPalCheckoutRequest = PayPalCheckoutRequest(price, true)
    payPalCheckoutRequest.shouldOfferPayLater = false

    // In non-express checkout the merchant's own address is fixed and can't be edited. In express
    // checkout the buyer picks an address in PayPal, and onPayPalSuccess sends it back to JS.
    if (!mIsExpress) {
      // Shipping Override Logic
      payPalCheckoutRequest.isShippingAddressEditable = false
      payPalCheckoutRequest.isShippingAddressRequired = false
      payPalCheckoutRequest.shippingAddressOverride = createPaypalPostalAddress()

      // Validate country code
      val countryCode = shippingAddress?.country
      // "US" passes this check; a null code or "USA" ends the flow through onPayPalFailure, which
      // removes the spinner, and nothing is launched.
      if (countryCode == null || countryCode.length != 2) {
        onPayPalFailure(Exception("Invalid country code, skipping shipping override"))
        return
      }

      // Add line items
      val lineItems = createLineItems(mProducts)
      // An empty product list leaves lineItems unset on the request.
      if (lineItems.isNotEmpty()) {
        payPalCheckoutRequest.lineItems = lineItems
      }
    } else {
      // PaypalAddress Logic
      payPalCheckoutRequest.isShippingAddressEditable = true
      payPalCheckoutRequest.isShippingAddressRequired = true
    }

    payPalCheckoutRequest.currencyCode = CURRENCY
    payPalCheckoutRequest.displayName = mDisplayName

    // Create the payment request and launch the PayPal flow
    mContext?.let { reactContext ->
      paypalClient?.createPaymentAuthRequest(reactContext, payPalCheckoutRequest) { paypalPaymentAuthRequest ->
        if (paypalPaymentAuthRequest is PayPalPaymentAuthRequest.ReadyToLaunch) {
          // The app leaves for the browser here. The Started request has to be stored because
          // onHostResume needs it to read the result when the buyer returns.
          val request: PayPalPendingRequest? = paypalLauncher?.launch(mContext?.currentActivity as ComponentActivity, paypalPaymentAuthRequest)

          if (request is PayPalPendingRequest.Started) {
            storePendingRequest(request)
          } else if (request is PayPalPendingRequest.Failure) {
            onPayPalFailure(request.error)
          }
        } else if (paypalPaymentAuthRequest is PayPalPaymentAuthRequest.Failure) {
          onPayPalFailure(paypalPaymentAuthRequest.error)
          loadingDialog?.hide()
        }
      }
    }
  }

  /**
   * A null error takes the Crashlytics branch and is recorded as "Paypal Error: null".
   */
  private fun onPayPalFailure(error: Exception?) {
    loadingDialog?.hide()
    loadingDialog?.dismiss()
    // Cancellation is recognised only by this exact message, which completePayPalFlow and
    // onHostResume put on their Exception; changing these strings stops onClose from reaching JS.
    // Every other error is only recorded in Crashlytics, and no onFailure event is sent.
    if (error?.localizedMessage == "User has canceled") {
      val failResponse = mapOf(CLOSE_EVENT to error.toString())
      mView?.let { fireToJS(failResponse, mContext, it, CLOSE_EVENT) }
    } else {
      FirebaseCrashlytics.getInstance().recordException(Exception("Paypal Error: ${error?.localizedMessage}"))
    }
  }

  private fun onPayPalSuccess(nonce: PayPalAccountNonce) {
    // The nonce string, client metadata id and shipping address are always sent; express checkout
    // adds ten address and contact keys below.
    val response = mutableMapOf(
      PAYPAL_STRING to nonce.string,
      PAYPAL_CLIENT_ID to nonce.clientMetadataId.toString(),
      PAYPAL_SHIPPING_ID to nonce.shippingAddress.toString()
    )

    if (mIsExpress) {
      // Process PayPal Address for Express checkout
      val rawName = nonce.shippingAddress.recipientName?.split(" ") ?: listOf(nonce.firstName, nonce.lastName)
      val lastName = rawName.drop(1).joinToString(" ")

      response[PaypalAddressResult.PAYPAL_ADDRESS] = nonce.shippingAddress.streetAddress ?: ""
      response[PaypalAddressResult.PAYPAL_EXTENDED_ADDRESS] = nonce.shippingAddress.extendedAddress ?: ""
      response[PaypalAddressResult.PAYPAL_CITY] = nonce.shippingAddress.locality ?: ""
      response[PaypalAddressResult.PAYPAL_PHONE] = nonce.phone
      response[PaypalAddressResult.PAYPAL_EMAIL] = nonce.email.toString()
      // split always returns at least one element, so index 0 exists whenever recipientName is
      // present.
      response[PaypalAddressResult.PAYPAL_FIRST_NAME] = rawName[0]
      response[PaypalAddressResult.PAYPAL_LAST_NAME] = lastName
      response[PaypalAddressResult.PAYPAL_STATE] = nonce.shippingAddress.region ?: ""
      response[PaypalAddressResult.PAYPAL_ZIP] = nonce.shippingAddress.postalCode ?: ""
      response[PaypalAddressResult.PAYPAL_COUNTRY] = nonce.shippingAddress.countryCodeAlpha2 ?: ""
    }
    // Hide and dismiss the loading dialog
    loadingDialog?.hide()
    loadingDialog?.dismiss()
    mView?.let { fireToJS(response, mContext, it, SUCCESS_EVENT) }
  }

  /**
   * The spinner and onOpen come before the request is built, so JS receives onOpen even when the
   * flow then fails at once, for example for a missing price.
   */
  private fun onPaypalTapped(reactContext: ThemedReactContext) {
    if (disabled) {
      return
    }

    createLoadingSpinner(reactContext)
    loadingDialog?.show()
    val openResponse = mapOf(OPEN_EVENT to "Paypal Opened")
    mView?.let { fireToJS(openResponse, mContext, it, OPEN_EVENT) }
    startPayPalCheckout()
  }

  override fun onHostDestroy() {
  }

  override fun onHostPause() {
  }

  override fun onHostResume() {
    // Handle this event for the pending PayPal request flow
    val pending: PayPalPendingRequest.Started? = getPendingRequest()
    if (pending != null) {
      // handleReturnToApp reads the PayPal result from the intent of the activity the app resumed
      // into.
      val intent = mContext?.currentActivity?.intent
      // A missing intent or launcher leaves result null, which falls into the else branch as a
      // failure without an error.
      val result = if (intent != null) {
        paypalLauncher?.handleReturnToApp(pending, intent)
      } else {
        null
      }

      when (result) {
        is PayPalPaymentAuthResult.Success -> completePayPalFlow(result)
        // The buyer left the browser flow without finishing it, which is a cancellation.
        is PayPalPaymentAuthResult.NoResult -> {
          onPayPalFailure(Exception("User has canceled"))
        }

        else -> onPayPalFailure((result as? PayPalPaymentAuthResult.Failure)?.error)
      }

      // Clear the pending request
      clearPendingRequest()
    }
  }

  @ReactProp(name = "displayName")
  fun setDisplayName(view: View, displayName: String?) {
    mDisplayName = displayName ?: ""
  }

  @ReactProp(name = "isExpress")
  fun setIsExpress(view: View, isExpress: Boolean?) {
    mIsExpress = isExpress ?: false
  }

  @ReactProp(name = "paypalClientTokenEndpoint")
  fun setPaypalClientTokenEndpoint(view: View, endpoint: String?) {
    // Disabling before validation keeps the button inert when the endpoint is null or invalid. If
    // no view has been created yet, there is no context, and the method returns without fetching.
    this.disabled = true
    val context = mContext ?: return

    // Initialize and fetch the token
    if (endpoint != null && isValidUrl(endpoint)) {
      // The callback replaces the client and the launcher, switches the background to the PayPal
      // drawable, and only then enables taps.
      TokenFetcher(context, endpoint, this).fetch { token ->
        paypalClient = PayPalClient(context, token, Uri.parse("https://www.merchant.example"))
        paypalLauncher = PayPalLauncher()
        view.setBackgroundResource(R.drawable.paypal_button)
        disabled = false
      }
    }
  }

  @ReactProp(name = "price")
  fun setPrice(view: View, price: String?) {
    mPrice = price
  }

  @ReactProp(name = "products")
  fun setProduct(view: View, products: ReadableArray?) {
    // A null prop keeps the previous list. Each element's entries are turned into strings, encoded
    // to JSON and decoded as a PaypalProduct.
    products?.toArrayList()?.let { productArray ->
      mProducts = productArray.map {
        // An element that isn't a map gives a null map here.
        val productMap = (it as? java.util.HashMap<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() }

        Json {
          encodeDefaults = true
        }.let { json ->
          val sJson = json.encodeToString(productMap)
          json.decodeFromString<PaypalProduct>(sJson)
        }
      }
    }
  }

  @ReactProp(name = "shippingAddress")
  fun setShippingAddress(view: View, address: ReadableMap?) {
    // Each value is turned into a string, so a null value becomes the text "null". A null prop
    // encodes as JSON null, which decodes to a null address.
    val addressObj = address?.toHashMap()?.entries?.associate { it.key to it.value.toString() }

    Json {
      encodeDefaults = true
    }.let { json ->
      val sJson = json.encodeToString(addressObj)
      shippingAddress = json.decodeFromString(sJson)
    }
  }

  private fun storePendingRequest(request: PayPalPendingRequest.Started) {
    // The store is keyed by context; onHostResume reads the request back through getPendingRequest
    // and clears it with clearPendingRequest.
    mContext?.let { PaypalStore.getInstance().putPayPalPendingRequest(it, request) }
  }

  private companion object {
    private const val REGISTRATION_NAME = "registrationName"
    private const val SUCCESS_EVENT = "onSuccess"
    private const val FAILURE_EVENT = "onFailure"
    private const val CLOSE_EVENT = "onClose"
    private const val OPEN_EVENT = "onOpen"
    private const val PAYPAL_STRING = "paypalString"
    private const val PAYPAL_CLIENT_ID = "paypalClientID"
    private const val PAYPAL_SHIPPING_ID = "paypalShipping"
    /**
     * Every checkout request is made in this one currency; the price prop is sent as is.
     */
    private const val CURRENCY = "USD"
    private const val ERROR_EVENT = "error"
  }
}
