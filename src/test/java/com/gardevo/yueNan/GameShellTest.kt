/*
 * Robolectric tests that start TestServer, run the game app from its splash, log in through the
 * SDK's Play now button, then call the page bridge methods and check what reaches the WebView, the
 * started activities and the logs. start gives every test the game and login activities, playNow
 * adds a logged-in player, and sent and nextStarted read back results. Started intents queue up,
 * so a test drains those it doesn't check before asserting.
 */
package com.gardevo.yueNan

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

import online.drasavel.sdk.R
import online.drasavel.sdk.TestServer
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.main.activity.MainSDKActivity
import online.drasavel.sdk.ui.main.activity.PaymentSDKActivity
import online.drasavel.sdk.ui.main.fragment.main.EventSDKFragment
import online.drasavel.sdk.utils.ConstantSDK

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The game shell from its launcher; the page's script doesn't run here, so each test calls
 * GameInterface as the page would and reads what the page was sent.
 */
@RunWith(RobolectricTestRunner::class)
class GameShellTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built here rather than taken from the WebView, and called directly as the page's script
     * would.
     */
    private val page = GameInterface()

    @After
    fun closePayment() {
        // A static field, hence the null receiver; reset after each test so its value doesn't
        // carry into the next.
        PaymentSDKActivity::class.java.getDeclaredField("isActivePayment").apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * Pops the next queued start; each call consumes one, null when the queue is empty.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Launcher, splash, then the game with the SDK and its login; returns the game and the login.
     */
    private fun start(): Pair<MainActivity, MainSDKActivity> {
        TestServer.start()
        TestServer.prepareDevice(app)
        // A fixed ANDROID_ID, the value getMyDeviceId reads, so the device the SDK sees is the
        // same each run.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "device-game")
        val splash = Robolectric.buildActivity(CpSplashActivity::class.java).setup().get()
        // Moves the main looper two seconds of fake time so the splash's delayed steps run and it
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
        // The game is built from the intent the splash started, the login below from the one the
        // game started.
        val game = Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup().get()
        TestServer.quiet()
        val login = Robolectric.buildActivity(MainSDKActivity::class.java, nextStarted()).setup().get()
        // Setup ends only once Play now exists and is enabled.
        TestServer.awaitValue { login.findViewById<Button>(R.id.btnPlayNow)?.takeIf { it.isEnabled } }
        return game to login
    }

    /**
     * The WebView id comes from the game app's R, not the SDK's.
     */
    private fun MainActivity.page() = shadowOf(findViewById<WebView>(com.bratevio.yuenan1.R.id.webview))

    private fun MainActivity.sent(): String? {
        TestServer.awaitValue { true }
        // Null until a script has been evaluated on the game's WebView; otherwise the latest one.
        return page().lastEvaluatedJavascript
    }

    private fun playNow(game: MainActivity, login: MainSDKActivity): String {
        login.findViewById<Button>(R.id.btnPlayNow)!!.performClick()
        return TestServer.awaitValue { game.uid.takeIf { it.isNotEmpty() } }
    }

    /** What a screen shows: its visible texts and buttons, in order. */
    private fun describe(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Checked before ViewGroup because WebView is one, and Button before TextView for the same
        // reason, so each view is listed once with the right label.
        view is WebView -> listOf("Page: ${shadowOf(view).lastLoadedUrl}")
        view is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        view is Button -> listOf("Button: ${view.text}")
        view is TextView && view.text.isNotEmpty() -> listOf("Text: ${view.text}")
        else -> emptyList()
    }

    @Test
    fun startShowsTheSplashThenTheGameWithTheSdkLogin() {
        val (game, login) = start()
        assertEquals("http://127.0.0.1:8080/", game.page().lastLoadedUrl)
        assertTrue(game.page().getJavascriptInterface("android") is GameInterface)
        val shown = describe(game.window.decorView) + describe(login.window.decorView)
        println("The app shows:\n  " + shown.joinToString("\n  "))
        assertTrue(shown.contains("Button: Play now"))
    }

    @Test
    fun loginPageAndLoginInReportTheStatusAndTheUid() {
        val (game, login) = start()
        page.JsLoginPage()
        // Before login the page is sent nothing.
        assertNull(game.sent())

        val uid = playNow(game, login)
        assertEquals("javascript:gameLoginIn('$uid')", game.sent())
        // Asking again repeats the same login call.
        page.JsLoginPage()
        assertEquals("javascript:gameLoginIn('$uid')", game.sent())

        page.JsLoginIn("{}")
        TestServer.awaitValue { true }
        assertTrue(game.isdenglu)
        page.JsLoginPage()
        // After JsLoginIn marks the game logged in, the page gets a status of '0' instead.
        assertEquals("javascript:gameLoginStatus('0')", game.sent())
    }

    @Test
    fun loginOutSwitchUserAndReloadLogOutThenReloadThePage() {
        val (game, login) = start()
        playNow(game, login)
        page.JsLoginOut()
        TestServer.awaitValue { true }
        // Logging out clears the SDK token and reloads the page once; switch user and reload each
        // add one more reload.
        assertEquals("", SDKManager.getAccessToken())
        assertEquals(1, game.page().reloadInvocations)
        page.JsSwitchUser()
        TestServer.awaitValue { true }
        assertEquals(2, game.page().reloadInvocations)
        page.JsReload()
        TestServer.awaitValue { true }
        assertEquals(3, game.page().reloadInvocations)
    }

    @Test
    fun payWithGoodJsonOpensThePaymentAndBadJsonIsLogged() {
        val (game, login) = start()
        playNow(game, login)
        // Drops a start queued by the steps before, so the checks below see only what JsPay
        // starts.
        nextStarted()
        page.JsPay("{not json")
        TestServer.awaitValue { true }
        assertNull(nextStarted())
        // Bad JSON starts nothing and is logged under GameAdaptor with the raw text.
        assertTrue(ShadowLog.getLogsForTag("GameAdaptor").any { it.msg == "JsPay data error:{not json" })

        page.JsPay("""{"cost":"20000","productId":"pack_1","goodsName":"Gems","serverId":"s1","serverName":"One","roleID":"7","roleName":"Ann","roleLevel":"3","cpOrder":"cp-1"}""")
        TestServer.awaitValue { true }
        val payment = nextStarted()!!
        assertEquals(PaymentSDKActivity::class.java.name, payment.component?.className)
        // cpOrder from the JSON arrives as the payment's order extra.
        assertEquals("cp-1", payment.getStringExtra(PaymentSDKActivity.EXTRA_ORDER))
    }

    @Test
    fun openWebOpensOnlyHttpLinks() {
        val (game, _) = start()
        page.JsOpenWeb("ftp://127.0.0.1/file")
        TestServer.awaitValue { true }
        assertNull(shadowOf(game).nextStartedActivity)
        page.JsOpenWeb("https://127.0.0.1/news")
        TestServer.awaitValue { true }
        val view = shadowOf(game).nextStartedActivity
        // An https link opens as a plain view intent with the same address; the ftp one above
        // started nothing.
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://127.0.0.1/news", view.dataString)
    }

    @Test
    fun preorderPayBindingStateFeedbackAndEventsReachThePageOrTheSdk() {
        val (game, login) = start()
        page.JsPreorderPay()
        // Before any login, JsPreorderPay sends gameExit and the binding state is '0'.
        assertEquals("javascript:gameExit()", game.sent())
        page.JsIsShouJiBangDing()
        assertEquals("javascript:gameShouJiBangDing('0')", game.sent())

        // The review request reaches Play, absent here; its result is not passed on to the page.
        page.JsFeedbackApp()
        TestServer.awaitValue { ShadowLog.getLogsForTag(ConstantSDK.LOG_TAG).firstOrNull { it.msg == "onFeedbackAppResult: false, In-App Request Failed" } }
        assertEquals("javascript:gameShouJiBangDing('0')", game.sent())

        playNow(game, login)
        nextStarted()
        page.JsShowPopupEvent()
        TestServer.awaitValue { true }
        val events = Robolectric.buildActivity(MainSDKActivity::class.java, nextStarted()).setup().get()
        // After login the popup event opens MainSDKActivity on its event screen.
        assertTrue(events.currentScreen() is EventSDKFragment)
    }

    @Test
    fun badInputOfTheReportAndInviteCallsIsLogged() {
        start()
        val err = ByteArrayOutputStream()
        val stderr = System.err
        // JsReportLoginPage prints its JSONException to standard error, so stderr is captured here
        // and restored in finally even if the call throws.
        System.setErr(PrintStream(err))
        try {
            page.JsReportLoginPage("""{"type":"login"}""")
            TestServer.awaitValue { true }
        } finally {
            System.setErr(stderr)
        }
        assertTrue(err.toString().contains("JSONException"))

        page.JsBookYaoQing("""{"serverId":"s1"}""")
        page.JsFengXiang("{}")
        page.JsLineYaoQing("nope")
        page.JsYanZhengMa("""{"area":"84"}""")
        page.JsShouJiBangDing("""{"area":"84","phone":"0900000000"}""")
        page.JsFengXiang("""{"url":"https://127.0.0.1/share"}""")
        TestServer.awaitValue { true }
        // The expected list is exact: the five bad calls in call order, while the last
        // JsFengXiang, which has a url, adds no entry.
        val errors = ShadowLog.getLogsForTag("GameAdaptor").map { it.msg }.filter { it.contains("data error") }
        assertEquals(
            listOf(
                """JsBookYaoQing data error:{"serverId":"s1"}""", "JsFengXiang data error:{}", "JsLineYaoQing data error:nope",
                """JsYanZhengMa data error:{"area":"84"}""", """JsShouJiBangDing data error:{"area":"84","phone":"0900000000"}""",
            ),
            errors,
        )
    }
}
