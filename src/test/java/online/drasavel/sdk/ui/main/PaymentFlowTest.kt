/*
 * Drives the payment screen from start to finish against the test server. Each test plays now on
 * its own device id, calls SDKManager.payment from the host activity and builds the
 * PaymentSDKActivity that call started. It then steps through store purchases, the method list,
 * the method's web page, dialogs or the login screen. RecordingPayment collects what the SDK
 * reports, and the tests wait on its lists through TestServer.awaitValue while later() moves
 * main-looper time on. Every screen built through pay is kept in screens and closed after the
 * test.
 */
package online.drasavel.sdk.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.Purchase

import java.time.Duration

import online.drasavel.sdk.R
import online.drasavel.sdk.TestServer
import online.drasavel.sdk.data.manager.SessionDataChargeSDK
import online.drasavel.sdk.data.manager.iap.IAPManager
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.main.activity.MainSDKActivity
import online.drasavel.sdk.ui.main.activity.PaymentSDKActivity
import online.drasavel.sdk.ui.main.fragment.main.MtSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.SDKFragment

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    /**
     * Each controller built by pay is added here. A test that closes its screens early must also
     * clear this list, or closeScreens would destroy them a second time.
     */
    private val screens = mutableListOf<ActivityController<PaymentSDKActivity>>()

    /** The payment screen is one at a time for the whole process: each test closes its own. */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * Calls SDKManager.payment with the order id "order-" plus packageId, then takes the intent
     * that call started from host, throwing "no payment screen" if there is none. The activity is
     * built from that intent and set up through resume, so the screen runs its own chain as it
     * would on a device.
     */
    private fun pay(host: Activity, packageId: String, payment: RecordingPayment): ActivityController<PaymentSDKActivity> {
        SDKManager.payment(host, packageId, "order-$packageId", "server-1", "level 3", payment)
        val intent = shadowOf(host).nextStartedActivity ?: error("no payment screen")
        return Robolectric.buildActivity(PaymentSDKActivity::class.java, intent).setup().also { screens += it }
    }

    /**
     * Waits until the session's transaction id is set and non-empty, then returns it; an empty id
     * counts as not set yet.
     */
    private fun transactionId() = TestServer.awaitValue {
        SessionDataChargeSDK.getInstance().getSessionDataCharge().transactionId?.takeIf { it.isNotEmpty() }
    }

    @Test
    fun withNoStoreThePlayPurchaseEndsUnpaidAndAReportedPurchaseIsChargedOnce() {
        val (host, _) = SdkFlow.playNow("device-pay-iap")
        val payment = RecordingPayment()
        val controller = pay(host, "pack_1", payment)
        transactionId()
        // With no store to reach, the Play purchase fails. The failure text starts with
        // "responseCode:", no success is reported and the screen is finishing.
        val failure = TestServer.awaitValue { payment.fails.firstOrNull() }
        assertTrue(failure, failure.startsWith("responseCode:"))
        assertTrue(payment.successes.isEmpty())
        assertTrue(controller.get().isFinishing)

        // The store reports the purchase (here the test's own call): it is charged to the game once.
        val listener = (PaymentSDKActivity::class.java.getDeclaredField("iAPManager").apply { isAccessible = true }
            .get(controller.get()) as IAPManager).listener
        // The IAPManager sits in a private field of the screen, read above by reflection to reach
        // the listener that the store's result goes to. The purchase's productId is the package id
        // with the "online.drasavel." prefix, and the second constructor argument is the
        // signature.
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"online.drasavel.pack_1","purchaseToken":"token-1"}""", "c2lnbmF0dXJl")
        listener.onPaymentSuccess(purchase)
        // The first report is charged. For pack_1 the result carries 20000.0, the order id built
        // by pay and the otherData "level 3" that pay passed.
        val result = TestServer.awaitValue { payment.successes.firstOrNull() }!!
        assertEquals(20000.0, result.amount, 0.0)
        assertEquals("order-pack_1", result.orderId)
        assertEquals("level 3", result.otherData)

        Thread.sleep(1000) // a new second: an equal request is not sent twice
        listener.onPaymentSuccess(purchase)
        // fails[0] is still the store failure from above, so the refusal of the repeated charge is
        // the second entry.
        assertEquals("This order has already been charged", TestServer.awaitValue { payment.fails.getOrNull(1) })
    }

    /**
     * Moves the main looper's clock on by the given seconds (3 by default) and runs the tasks
     * posted for that span.
     */
    private fun later(seconds: Long = 3) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Acts as if the payment page navigated to url. It finds the web view of the screen's one
     * SDKFragment, where single() throws if there is none or more than one. It then hands a
     * main-frame GET request with a user gesture to that view's WebViewClient, so the SDK's own
     * link handling runs.
     */
    private fun pageLink(activity: PaymentSDKActivity, url: String) {
        val webView = activity.supportFragmentManager.fragments.filterIsInstance<SDKFragment>().single().requireView()
            .findViewById<android.webkit.WebView>(R.id.fragmentView)!!
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    /**
     * Draws the done mark once, as the screen would: its animation then runs to its end.
     */
    private fun drawDoneMark(activity: PaymentSDKActivity) {
        val done = activity.supportFragmentManager.fragments.filterIsInstance<SDKFragment>().single().requireView()
            .findViewById<android.widget.ImageView>(R.id.imvDone)!!
        // Drawing onto an offscreen 64 by 64 bitmap is enough to run the draw pass; nothing reads
        // the pixels.
        done.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    /**
     * Plays now on deviceId, pays for pack_direct and waits for the method list's view, then picks
     * the second of its two methods and confirms. After a three-second later() it returns once an
     * SDKFragment, the method's payment page, has a view.
     */
    private fun openDirectMethod(deviceId: String, payment: RecordingPayment): PaymentSDKActivity {
        val (host, _) = SdkFlow.playNow(deviceId)
        val activity = pay(host, "pack_direct", payment).get()
        val methods = TestServer.awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<MtSDKFragment>().firstOrNull()?.view }
        // The server's icon (the 48-pixel launcher placeholder) shows above the list.
        assertEquals(48, TestServer.awaitValue { (methods.findViewById<ImageView>(R.id.imvApp)!!.drawable as? BitmapDrawable)?.bitmap }.width)
        val list = methods.findViewById<RecyclerView>(R.id.recycleView)!!
        // RecyclerView creates item views only in layout. Measuring with 0 (an unspecified spec)
        // and laying out in a 1000 by 1000 box gives both rows a view holder, so
        // findViewHolderForAdapterPosition(1) below is not null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(2, list.adapter!!.itemCount)
        // The second method, then confirm: its payment page opens.
        (list.findViewHolderForAdapterPosition(1)!!.itemView as RadioButton).performClick()
        methods.findViewById<android.view.View>(R.id.btnConfirm)!!.performClick()
        later()
        TestServer.awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<SDKFragment>().firstOrNull()?.view }
        return activity
    }

    @Test
    fun aDirectMethodsPaymentPageSuccessLinkPaysTheAmount() {
        val payment = RecordingPayment()
        val activity = openDirectMethod("device-pay-direct", payment)
        // The success link is followed by a clock step, one draw of the done mark and another step
        // before the success is read. pack_direct is then charged at 100000.0 against its order
        // id.
        pageLink(activity, "cmn://close_success")
        later()
        drawDoneMark(activity)
        later()
        val result = TestServer.awaitValue { payment.successes.firstOrNull() }
        assertEquals(100000.0, result.amount, 0.0)
        assertEquals("order-pack_direct", result.orderId)
    }

    @Test
    fun theProvidersReturnIntentPays() {
        val paid = RecordingPayment()
        val activity = openDirectMethod("device-pay-intent", paid)
        // The provider returns through a VIEW intent with its own scheme. newIntent hands it to
        // the open payment screen, the last controller in screens, which openDirectMethod built.
        // Two three-second steps run before the done mark is drawn.
        screens.last().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.bratevio.yuenan1://p_mm_success")))
        later()
        later()
        drawDoneMark(activity)
        later()
        assertEquals(100000.0, TestServer.awaitValue { paid.successes.firstOrNull() }.amount, 0.0)
    }

    @Test
    fun closingThePaymentPageCancels() {
        val cancelled = RecordingPayment()
        val second = openDirectMethod("device-pay-cancel", cancelled)
        // The close button on the method's payment page cancels: the fail text is the SDK's cancel
        // message, and nothing is paid.
        second.supportFragmentManager.fragments.filterIsInstance<SDKFragment>().single().requireView()
            .findViewById<android.view.View>(R.id.imvClose)!!.performClick()
        later()
        assertEquals("The payment has been cancelled", TestServer.awaitValue { cancelled.fails.firstOrNull() })
        assertTrue(cancelled.successes.isEmpty())
    }

    @Test
    fun backOnTheMethodListCancelsAndTryAgainRestartsTheChain() {
        val payment = RecordingPayment()
        val activity = openDirectMethod("device-pay-retry", payment)
        val firstTransaction = transactionId()
        // The error link's message query "Card%20refused" is decoded and shown on the page as
        // "Card refused".
        pageLink(activity, "cmn://close_error?message=Card%20refused")
        later()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<SDKFragment>().single().requireView()
        assertEquals("Card refused", page.findViewById<android.widget.TextView>(R.id.tvDescription)!!.text.toString())
        Thread.sleep(1000) // a new second: the same request is not sent twice
        page.findViewById<android.view.View>(R.id.btnTryAgain)!!.performClick()
        later()
        // The chain runs again: a new transaction and the method list.
        TestServer.awaitValue { transactionId().takeIf { it != firstTransaction } }
        TestServer.awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<MtSDKFragment>().firstOrNull()?.view }
        // Trying again reports no failure to the game.
        assertTrue(payment.fails.isEmpty())

        // onBackPressed is deprecated, hence the suppression. On the method list it cancels the
        // payment.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        later()
        assertEquals("The payment has been cancelled", TestServer.awaitValue { payment.fails.firstOrNull() })
    }

    @Test
    fun aPackageWithNoWayToPayFailsWithTheServersTextWhenItsPopupIsCancelled() {
        val (host, _) = SdkFlow.playNow("device-pay-off")
        val payment = RecordingPayment()
        val activity = pay(host, "pack_off", payment).get()
        // The package has no way to pay, so the screen shows a popup with the server's text. Its
        // negative button passes that same text to onPaymentFail and finishes the screen.
        val popup = TestServer.awaitValue { SdkFlow.latestDialog()?.takeIf { it.isShowing } }
        assertEquals("This package can't be bought now", shadowOf(popup).message.toString())
        popup.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("This package can't be bought now", TestServer.awaitValue { payment.fails.firstOrNull() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPackageThatAsksToUseCoinsShowsTheConfirmFirst() {
        val (host, _) = SdkFlow.playNow("device-pay-coin")
        // With no stored config the payment screen fetches it first.
        online.drasavel.sdk.data.manager.UserManagerSDK(host).clearConfig()
        val payment = RecordingPayment()
        pay(host, "pack_coin", payment)
        // No failure is reported while the confirm is open; the Play purchase starts only once it
        // is confirmed.
        val confirm = TestServer.awaitValue { SdkFlow.latestDialog()?.takeIf { it.isShowing } }
        assertEquals("Use your coins for this package?", shadowOf(confirm).message.toString())
        assertTrue(payment.fails.isEmpty())
        SdkFlow.confirmDialog()
        // Confirmed: the Play purchase starts, and with no store it ends unpaid.
        assertTrue(TestServer.awaitValue { payment.fails.firstOrNull() }.startsWith("responseCode:"))
    }

    @Test
    fun anExpiredTokenAsksToLogInAgainAndGoesOnForTheSameUser() {
        val (host, user) = SdkFlow.playNow("device-pay-expired")
        // The server forgets the token (as when it expires).
        online.drasavel.sdk.data.manager.UserManagerSDK(host).storeUser(user.copy(accessToken = "expired-token"))
        val payment = RecordingPayment()
        val activity = pay(host, "pack_direct", payment).get()
        // With the stored token refused, the screen asks to log in again, and confirming starts
        // MainSDKActivity for a result.
        val ask = TestServer.awaitValue { SdkFlow.latestDialog()?.takeIf { it.isShowing } }
        assertEquals("Your session has expired, please log in again", shadowOf(ask).message.toString())
        SdkFlow.confirmDialog()

        // Reads the activities started for a result until one is MainSDKActivity. generateSequence
        // ends at the first null, and first() throws if the login screen was never started.
        val loginIntent = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.component?.className == MainSDKActivity::class.java.name }
        val login = Robolectric.buildActivity(MainSDKActivity::class.java, loginIntent.intent).setup().get()
        TestServer.awaitValue { login.findViewById<android.widget.Button>(R.id.btnPlayNow)?.takeIf { it.isEnabled } }
        login.findViewById<android.widget.Button>(R.id.btnPlayNow)!!.performClick()
        TestServer.awaitValue { login.takeIf { it.isFinishing } }
        // Hands the login screen's result back to the payment screen with RESULT_OK, as the system
        // does on return.
        shadowOf(activity).receiveResult(loginIntent.intent, Activity.RESULT_OK, shadowOf(login).resultIntent)
        // Same device, same user: the payment goes on to the method list.
        TestServer.awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<MtSDKFragment>().firstOrNull()?.view }
        assertTrue(payment.fails.isEmpty())
    }

    @Test
    fun aSecondCallWhileOpenIsDroppedAndNotLoggedInOpensLogin() {
        val (host, _) = SdkFlow.playNow("device-pay-twice")
        val payment = RecordingPayment()
        pay(host, "pack_direct", payment)
        // The first screen is still open, so this second call starts nothing. pay already took the
        // first intent, which leaves nextStartedActivity null.
        SDKManager.payment(host, "pack_direct", "order-2", "server-1", null, payment)
        assertNull(shadowOf(host).nextStartedActivity)

        SDKManager.logout(host, false, RecordingAuth())
        // After logout the open screen is closed and the list cleared. The next call is then not
        // dropped as a second one, and closeScreens has nothing left to destroy.
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        SDKManager.payment(host, "pack_1", "order-3", "server-1", null, payment)
        // Once logged out, payment starts the login screen instead of the payment screen.
        assertEquals(MainSDKActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }
}
