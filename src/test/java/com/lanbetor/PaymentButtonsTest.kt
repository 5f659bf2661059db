/*
 * Robolectric tests drive the Affirm and PayPal button managers on a ComponentActivity, through a
 * bridge context whose JS module is a local emitter that records every event in events. In setUp,
 * Arguments.createMap is mocked statically to return JavaOnlyMap, which needs no native library.
 * Affirm checkouts are finished by passing onActivityResult the request code of the activity the
 * button started. PayPal buttons fetch a client token from a local HttpServer built by
 * tokenEndpoint and learn the outcome on a later host resume. In tearDown, the static mock is
 * closed, the server is stopped, and the Affirm, PayPal and chat statics are cleared, so no test
 * sees another's values.
 */
package com.lanbetor

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.affirm.android.Affirm
import com.affirm.android.AffirmActivity
import com.braintreepayments.api.core.PostalAddress
import com.braintreepayments.api.paypal.PayPalAccountNonce
import com.braintreepayments.api.paypal.PayPalClient
import com.braintreepayments.api.paypal.PayPalResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.lanbetor.affirm.AffirmButtonViewManager
import com.lanbetor.affirm.AffirmPromotionalMessagingViewManager
import com.lanbetor.paypal.PaypalButtonViewManager
import com.lanbetor.paypal.PaypalStore
import chat.webview.ChatWidget
import com.sydemex.dealstogo.MainActivity
import com.sydemex.dealstogo.ShadowReactActivityDelegate
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PaymentButtonsTest {
    private class Event(val tag: Int, val name: String, val data: ReadableMap?)

    /**
     * The list is filled in the order events are sent, and tests compare names, tags and payloads
     * against that order.
     */
    private val events = mutableListOf<Event>()
    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            events.add(Event(targetTag, eventName, event))
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }
    /**
     * The static mock is active only on this thread until it is closed. Without close() in
     * tearDown, the next test's mockStatic on Arguments would fail.
     */
    private lateinit var arguments: MockedStatic<Arguments>
    private lateinit var activity: ComponentActivity
    private lateinit var reactContext: BridgeReactContext
    private lateinit var themed: ThemedReactContext
    /**
     * Only tests that call tokenEndpoint set the server, so tearDown stops it only when it exists.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        ReactNativeFeatureFlagsForTests.setUp()
        // WritableNativeMap needs React Native's native library; JavaOnlyMap is its JVM twin.
        arguments = mockStatic(Arguments::class.java)
        // thenAnswer returns a new map on each call, so events never share a payload.
        arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        reactContext = object : BridgeReactContext(activity.application) {
            // Every JS module request is answered with the emitter. cast() throws if some
            // interface other than RCTEventEmitter is asked for.
            override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)!!
        }
        // Resuming the host makes this activity the context's current activity, which the buttons
        // use to start checkout activities.
        reactContext.onHostResume(activity)
        themed = ThemedReactContext(reactContext, activity)
    }

    @After
    fun tearDown() {
        arguments.close()
        server?.stop(0)
        Affirm.initialize(null)
        Affirm.promotionMessage = null
        PayPalClient.tokenizeResult = null
        ChatWidget.getInstance(activity).disconnect()
    }

    /**
     * Props are passed as alternating keys and values. With none, the view is created and updated
     * with an empty map.
     */
    private fun <V : View> ViewManager<V, *>.create(tag: Int, vararg props: Any?): V =
        createView(tag, themed, null, null, null).also { updateProperties(it, ReactStylesDiffMap(JavaOnlyMap.of(*props))) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The wait stops at the deadline without failing, so each caller asserts its condition
     * afterwards or relies on later checks.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
    }

    private fun tokenEndpoint(status: Int, body: String): String {
        // Port 0 takes a free port. Each request to /client_token then gets the given status and
        // body, whose length is sent in bytes.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/client_token") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/client_token"
    }

    private fun affirmConfig() =
        JavaOnlyMap.of("sdkKey", "pk", "merchantName", "Shop", "environment", "SANDBOX", "logLevel", "LOG_PROD", "location", "US")

    private fun address() = JavaOnlyMap.of(
        "city", "Austin", "country", "US", "addressLine1", "1 Main St", "addressLine2", "Apt 2", "state", "TX", "zip", "78701",
    )

    @Test
    fun affirmButtonStartsCheckoutAndSendsTheToken() {
        val view = AffirmButtonViewManager(reactContext).create(
            11,
            "affirmConfig", affirmConfig(),
            "billingAddress", address(),
            "shippingAddress", address(),
            "checkoutItem", JavaOnlyMap.of("name", "Ann Lee", "shippingAmount", "10", "taxAmount", "5.25", "currency", "USD", "totalAmount", "115.25", "orderId", "A1"),
            "product", JavaOnlyArray.of(hashMapOf("displayName" to "Sofa", "imageUrl" to "https://img/1", "quantity" to "1", "sku" to "S1", "price" to "100", "url" to "https://p/1")),
        )

        // The click sends onOpen and starts AffirmActivity for a result, which Robolectric records
        // instead of running.
        view.findViewById<View>(R.id.affirm_button).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AffirmActivity::class.java.name, started.intent.component?.className)
        // The recorded request code is sent back with RESULT_OK and a checkout token, and that
        // token becomes the onSuccess message.
        reactContext.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().putExtra(Affirm.CHECKOUT_TOKEN, "tok-1"))

        assertEquals(listOf("onOpen", "onSuccess"), events.map { it.name })
        assertEquals(11, events[1].tag)
        assertEquals("tok-1", events[1].data?.getString("message"))
    }

    @Test
    fun eachAffirmButtonChecksOutWithItsOwnPropsAndAClearedAddressStopsIt() {
        val manager = AffirmButtonViewManager(reactContext)
        val first = manager.create(
            15,
            "affirmConfig", affirmConfig(),
            "billingAddress", address(),
            "shippingAddress", address(),
            "checkoutItem", JavaOnlyMap.of("name", "Ann Lee", "shippingAmount", "0", "taxAmount", "0", "currency", "USD", "totalAmount", "9", "orderId", "A2"),
            "product", JavaOnlyArray.of(hashMapOf("displayName" to "Mug", "imageUrl" to "https://img/2", "quantity" to "1", "sku" to "M1", "price" to "9", "url" to "https://p/2")),
        )
        // The second view has no props, so its button must start nothing.
        val second = manager.create(16)

        second.findViewById<View>(R.id.affirm_button).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        first.findViewById<View>(R.id.affirm_button).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // RESULT_ERROR with a checkout error is reported as onError on the first view's tag, 15.
        reactContext.onActivityResult(activity, started.requestCode, Affirm.RESULT_ERROR, Intent().putExtra(Affirm.CHECKOUT_ERROR, "declined"))
        assertEquals(listOf("onOpen" to 15, "onError" to 15), events.map { it.name to it.tag })

        // Clearing only billingAddress is enough to stop the next checkout.
        manager.updateProperties(first, ReactStylesDiffMap(JavaOnlyMap.of("billingAddress", null)))
        first.findViewById<View>(R.id.affirm_button).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun promotionTotalFillsTheViewItIsSetOn() {
        // The manager reads this static promotion message, and tearDown clears it again.
        Affirm.promotionMessage = "As low as \$63/mo"
        val manager = AffirmPromotionalMessagingViewManager(reactContext)
        val first = manager.create(17, "affirmConfig", affirmConfig())
        manager.create(18)
        // total is set on the first view only, after a second view has been created, and the
        // message must reach the first view.
        manager.updateProperties(first, ReactStylesDiffMap(JavaOnlyMap.of("total", "1500")))
        // Idling runs the posted work that fills in the promotion text.
        idle()

        assertEquals("As low as \$63/mo", first.findViewById<TextView>(R.id.tv_promo_title).text.toString())
    }

    @Test
    fun promotionOnItsOwnShowsTheMessageAndATapOpensIt() {
        Affirm.promotionMessage = "As low as \$63/mo"
        val view = AffirmPromotionalMessagingViewManager(reactContext).create(12, "affirmConfig", affirmConfig(), "total", "1500")
        idle()

        assertEquals("As low as \$63/mo", view.findViewById<TextView>(R.id.tv_promo_title).text.toString())
        // A tap sends onOpen and starts AffirmActivity without asking for a result.
        view.performClick()
        assertEquals(listOf("onOpen"), events.map { it.name })
        assertEquals(12, events[0].tag)
        assertEquals(AffirmActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    @Config(shadows = [ShadowReactActivityDelegate::class])
    fun paypalButtonChecksOutAndTheReturnThroughMainActivitySendsTheNonce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity becomes the current activity, so the return intent below is handled there.
        reactContext.onHostResume(main.get())
        val view = PaypalButtonViewManager().create(
            13,
            "displayName", "Ann Lee",
            "isExpress", false,
            "price", "19.99",
            "products", JavaOnlyArray.of(hashMapOf("name" to "Lamp", "quantity" to "2", "unitAmount" to "9.99")),
            "shippingAddress", address(),
            "paypalClientTokenEndpoint", tokenEndpoint(200, "client-token-1"),
        )
        // The background appears once the client token has been fetched.
        waitFor { view.background != null }

        view.performClick()
        idle()
        // The click stores a pending PayPal request for this context, and success must clear it.
        assertNotNull(PaypalStore.getInstance().getPayPalPendingRequest(themed))
        // The tokenize result is set before the return intent arrives, and tearDown clears it.
        PayPalClient.tokenizeResult = PayPalResult.Success(
            PayPalAccountNonce("nonce-1", "cm-1", PostalAddress(), "Ann", "Lee", "555-0100", "ann@example.com"),
        )
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.merchant.example/onApprove?token=EC-1")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest must send this browsable return link to MainActivity.
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        // The new intent is delivered first, and the resume that follows lets the pending request
        // be completed.
        main.newIntent(back)
        reactContext.onHostResume(main.get())
        idle()

        assertEquals(listOf("onOpen", "onSuccess"), events.map { it.name })
        assertEquals(13, events[1].tag)
        assertEquals("nonce-1", events[1].data?.getString("paypalString"))
        assertNull(PaypalStore.getInstance().getPayPalPendingRequest(themed))
    }

    @Test
    fun leavingThePaypalFlowWithoutAResultSendsOnClose() {
        val view = PaypalButtonViewManager().create(19, "isExpress", true, "price", "5.00", "paypalClientTokenEndpoint", tokenEndpoint(200, "client-token-1"))
        waitFor { view.background != null }

        view.performClick()
        idle()
        assertNotNull(PaypalStore.getInstance().getPayPalPendingRequest(themed))
        // Resuming with a request still pending and no return intent ends the flow with onClose.
        reactContext.onHostResume(activity)
        idle()

        assertEquals(listOf("onOpen" to 19, "onClose" to 19), events.map { it.name to it.tag })
    }

    @Test
    fun failedTokenRequestReachesAuthorizationFailureAndKeepsTheButtonDisabled() {
        // Crashlytics (started with the app) keeps the non-fatal in its files until it can send it.
        fun recorded() = activity.filesDir.walk().filter { it.isFile }.map { it.readText() }
            .any { "Paypal Error: Authorization Failure: HTTP 500" in it }
        // The token endpoint answers 500, so the button never gets its token.
        val view = PaypalButtonViewManager().create(14, "paypalClientTokenEndpoint", tokenEndpoint(500, "down"))
        waitFor { recorded() }

        assertTrue(recorded())
        view.performClick()
        // The button stays without a background, and a click sends no event.
        assertNull(view.background)
        assertTrue(events.isEmpty())
    }
}
