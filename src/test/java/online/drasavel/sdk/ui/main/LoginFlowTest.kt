/*
 * Drives the SDK's login screens end to end against the stub server. Each test sets up a device
 * through SdkFlow, gets a MainSDKActivity at its login screen, types into fields and taps views by
 * id, then waits with TestServer.awaitValue for RecordingAuth to receive a user or for a toast,
 * dialog or screen to appear. The cases are play-now, register, account sync, account login with
 * failure counting and the captcha, banners, forgot password, config flags, the debug toggle,
 * social sign-in and logout. A stored user outlives the activity within a test, so each step that
 * needs the login screen again calls UserManagerSDK.logout first.
 */
package online.drasavel.sdk.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity

import java.time.Duration
import java.util.Locale

import online.drasavel.sdk.R
import online.drasavel.sdk.TestServer
import online.drasavel.sdk.data.manager.LoginFbGoogleManagerSDK
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.manager.UserManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.EventBusModel
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.main.SdkFlow.click
import online.drasavel.sdk.ui.main.SdkFlow.screen
import online.drasavel.sdk.ui.main.SdkFlow.type
import online.drasavel.sdk.ui.main.activity.BannerSDKActivity
import online.drasavel.sdk.ui.main.activity.MainSDKActivity
import online.drasavel.sdk.ui.main.fragment.main.LoginAccountSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.LoginSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.SyncAccountSDKFragment
import online.drasavel.sdk.ui.views.CapcharView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    /**
     * Reads a TextView on the current screen as a plain String, so hint and error texts can be
     * compared with assertEquals.
     */
    private fun MainSDKActivity.text(id: Int) = screen<TextView>(id).text.toString()

    /**
     * btnRegister is clicked twice: the first click opens the register screen from the account
     * screen, and the second submits the form.
     */
    private fun register(main: MainSDKActivity, name: String, password: String = "secret1") {
        main.click(R.id.btnAccount)
        main.click(R.id.btnRegister)
        main.type(R.id.etUserNameRegister, name)
        main.type(R.id.edtPasswordRegister, password)
        main.type(R.id.edtConfirmPasswordRegister, password)
        main.click(R.id.btnRegister)
    }

    @Test
    fun playNowLogsTheDeviceInAndTheCallbackGetsTheUser() {
        val auth = RecordingAuth()
        // A device whose language writes other digits still sends the request time in 0-9.
        val locale = Locale.getDefault()
        // The Arabic-Egypt locale formats numbers with digits other than 0-9; the finally block
        // restores the default so later tests are not affected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        val (_, user) = try { SdkFlow.playNow("device-play-now", auth) } finally { Locale.setDefault(locale) }
        assertEquals(0, user.isSyn)
        assertTrue(user.accessToken.isNotEmpty())
        assertEquals(user.accessToken, SDKManager.getAccessToken())
        // The toast text is exactly "Welcome " with a trailing space.
        assertEquals("Welcome ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun successPopupShowsBeforeTheCallbackWhenItsFlagIsSet() {
        val host = SdkFlow.start("device-popup")
        // The flag is set before the tap, so the login callback waits until the popup has been
        // confirmed.
        SDKManager.isShowPopupLoginSuccess = true
        val auth = RecordingAuth()
        SdkFlow.login(host, auth).click(R.id.btnPlayNow)
        TestServer.awaitValue { SdkFlow.latestDialog()?.takeIf { it.isShowing } }
        // The popup is showing but the callback has not been called yet.
        assertTrue(auth.users.isEmpty())
        SdkFlow.confirmDialog()
        TestServer.awaitValue { auth.users.firstOrNull() }
    }

    @Test
    fun anUnsyncedPlayNowUserIsRefreshedIntoTheSyncScreenAndLinksAnAccount() {
        val (host, user) = SdkFlow.playNow("device-sync")
        val auth = RecordingAuth()
        SDKManager.login(host, auth)
        val main = SdkFlow.started(host, MainSDKActivity::class.java)
        // A second login for the unsynced play-now user (isSyn 0) is refreshed into the sync
        // screen instead of being reported at once.
        TestServer.awaitValue { main.currentScreen() as? SyncAccountSDKFragment }

        // Skip and close unlock after the countdown.
        val skip = main.screen<Button>(R.id.btnCancel)
        assertFalse(skip.isClickable)
        // Moving the clock forward 4 seconds runs the countdown that makes Skip clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(skip.isClickable)
        assertEquals("Skip", skip.text.toString())

        // The name is typed with a space on each side; the reported userName below shows that it
        // is trimmed before sending.
        main.type(R.id.etUserNameSyncAccount, " synced${user.userId} ")
        main.type(R.id.edtPasswordSyncAccount, "secret1")
        main.type(R.id.etConfirmPasswordSyncAccount, "secret1")
        SDKManager.isShowPopupSyncAccountSuccess = true
        main.click(R.id.btnSync)
        // The success popup closed with Cancel still reports the login and closes the screen.
        TestServer.awaitValue { SdkFlow.latestDialog()?.takeIf { it.isShowing } }
        assertTrue(auth.users.isEmpty())
        // The negative button closes the success popup and still lets the login through.
        SdkFlow.latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val synced = TestServer.awaitValue { auth.users.firstOrNull() }
        // isSyn becomes 1 while the userId stays the same, so syncing links the play-now account
        // and does not create a new one.
        assertEquals(1, synced.isSyn)
        assertEquals("synced${user.userId}", synced.userName)
        assertEquals(user.userId, synced.userId)
        assertTrue(main.isFinishing)
    }

    @Test
    fun registerRefusesATakenNameThenRegistersAndAStoredUserIsRefreshedSilently() {
        val host = SdkFlow.start("device-register")
        val auth = RecordingAuth()
        var main = SdkFlow.login(host, auth)
        main.click(R.id.btnAccount)
        main.click(R.id.btnRegister)
        // The config's InputRegister fields: an email input and a required terms box.
        assertEquals(2, main.screen<android.widget.LinearLayout>(R.id.lnContainer).childCount)

        main.type(R.id.etUserNameRegister, "player1")
        main.type(R.id.edtPasswordRegister, "secret1")
        main.type(R.id.edtConfirmPasswordRegister, "secret2")
        main.click(R.id.btnRegister)
        // Mismatched passwords are caught on the screen before any request is sent.
        assertEquals("The confirmation password does not match", main.text(R.id.tvConfirmPasswordRegisterHint))

        main.type(R.id.edtConfirmPasswordRegister, "secret1")
        // Offline, the tap only says so and the button stays usable for when the network is back.
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // Turning the default network off makes the register tap fail its connectivity check.
        network.setDefaultNetworkActive(false)
        main.click(R.id.btnRegister)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        // The button stays enabled, so the same tap can be retried once the network is back.
        assertTrue(main.screen<Button>(R.id.btnRegister).isEnabled)
        network.setDefaultNetworkActive(true)
        main.click(R.id.btnRegister)
        val user = TestServer.awaitValue { auth.users.firstOrNull() }
        assertEquals("player1", user.userName)

        // Logged in with the stored user: the next login refreshes it without a tap.
        val again = RecordingAuth()
        // With a stored user, login reports the refreshed user without any tap on the screen.
        SDKManager.login(host, again)
        SdkFlow.started(host, MainSDKActivity::class.java)
        assertEquals("player1", TestServer.awaitValue { again.users.firstOrNull() }.userName)

        // After logout, registering the same name again is refused by the server. The wait matches
        // the toast text because other toasts may be shown first.
        UserManagerSDK(RuntimeEnvironment.getApplication()).logout()
        register(SdkFlow.login(host, RecordingAuth()), "player1")
        TestServer.awaitValue { ShadowToast.getTextOfLatestToast().takeIf { it == "The account name is taken" } }
    }

    /**
     * Follows the close link of the banner that main opened; the login is then reported once.
     */
    private fun closeBanner(main: MainSDKActivity, auth: RecordingAuth) {
        // The banner is launched from main, and the login callback stays silent until the banner
        // is closed.
        val banner = TestServer.awaitValue { shadowOf(main).nextStartedActivity }
        assertEquals(BannerSDKActivity::class.java.name, banner.component?.className)
        assertTrue(auth.users.isEmpty())

        val activity = org.robolectric.Robolectric.buildActivity(BannerSDKActivity::class.java, banner).setup().get()
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        // The WebView's close link is what finishes the banner and releases the held-back login.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://banner-api.example/close")
        assertEquals(TestServer.BANNER_USER, TestServer.awaitValue { auth.users.firstOrNull() }.userName)
        // An extra looper run after the first report shows that no second report follows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, auth.users.size)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aUserWithABannerSeesItFirstAndItsCloseLinkFinishesTheLoginOnce() {
        val host = SdkFlow.start("device-banner")
        val auth = RecordingAuth()
        val main = SdkFlow.login(host, auth)
        // BANNER_USER is the name the stub server was started with as a banner account, so
        // registering it opens a banner first.
        register(main, TestServer.BANNER_USER)
        closeBanner(main, auth)
        // The first activity is destroyed before the second login builds a new one.
        SdkFlow.destroy(main)

        // Account login, over the login screen: one report, from the account screen.
        UserManagerSDK(host).logout()
        val again = RecordingAuth()
        val next = SdkFlow.login(host, again)
        next.click(R.id.btnAccount)
        next.type(R.id.etUserName, TestServer.BANNER_USER)
        next.type(R.id.etPassword, "secret1")
        next.click(R.id.btnLogin)
        closeBanner(next, again)

        // A login banner with no stored user reports its failure once.
        UserManagerSDK(host).logout()
        val events = mutableListOf<String>()
        val subscriber = object { @Subscribe fun on(event: EventBusModel) { events += event.typeEvent } }
        // The subscriber is registered just for the banner's setup, so only the events posted
        // during setup are recorded.
        EventBus.getDefault().register(subscriber)
        val intent = Intent(host, BannerSDKActivity::class.java).putExtra("keyDataType", "LOGIN")
        val banner = org.robolectric.Robolectric.buildActivity(BannerSDKActivity::class.java, intent).setup().get()
        EventBus.getDefault().unregister(subscriber)
        // With keyDataType LOGIN and no stored user, the banner posts a single GET_DATA_LOGIN
        // event and finishes itself.
        assertEquals(listOf("GET_DATA_LOGIN"), events)
        assertTrue(banner.isFinishing)
    }

    @Test
    fun accountLoginValidatesCountsFailuresAsksForTheCaptchaAndKeepsTheName() {
        val host = SdkFlow.start("device-account")
        // Creates account1 on the server, then logs out below so the later account login has an
        // existing account to use.
        register(SdkFlow.login(host, RecordingAuth()), "account1")
        TestServer.awaitValue { UserManagerSDK(RuntimeEnvironment.getApplication()).user }
        UserManagerSDK(RuntimeEnvironment.getApplication()).logout()

        val auth = RecordingAuth()
        val main = SdkFlow.login(host, auth)
        main.click(R.id.btnAccount)
        main.click(R.id.btnLogin)
        // Local checks run in order: empty name, then empty password, then a name shorter than 6
        // characters ("acc" has 3).
        assertEquals("Please enter your account name", main.text(R.id.tvUserNameFail))
        main.type(R.id.etUserName, "acc")
        main.click(R.id.btnLogin)
        assertEquals("Please enter your password", main.text(R.id.tvPasswordFail))
        main.type(R.id.etPassword, "secret1")
        main.click(R.id.btnLogin)
        assertEquals("The account name must have at least 6 characters", main.text(R.id.tvUserNameFail))

        main.type(R.id.etUserName, "account1")
        main.type(R.id.etPassword, "wrong-password")
        val captcha = main.screen<CapcharView>(R.id.capcharView)
        // Each wrong password raises loginFailStatus by one. The captcha is still hidden before
        // each of the five attempts and becomes visible after the fifth.
        for (failure in 1..5) {
            assertEquals(View.GONE, captcha.visibility)
            // An equal request (same fields, same second) is not sent again.
            Thread.sleep(1000)
            main.click(R.id.btnLogin)
            TestServer.awaitValue { UserManagerSDK(main).loginFailStatus.takeIf { it == failure } }
        }
        assertEquals("Wrong account name or password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, captcha.visibility)

        // With the captcha shown, a wrong code stops the login before any request.
        main.type(R.id.etPassword, "secret1")
        // With the captcha showing and its input empty, the login stops at the captcha check.
        main.click(R.id.btnLogin)
        assertEquals("The captcha is wrong", ShadowToast.getTextOfLatestToast())
        // The captcha shows its code in its first child, a TextView, and takes the answer in its
        // second, an EditText.
        val code = (captcha.getChildAt(0) as TextView).text.toString()
        (captcha.getChildAt(1) as android.widget.EditText).setText(code)
        main.click(R.id.btnLogin)
        assertEquals("account1", TestServer.awaitValue { auth.users.firstOrNull() }.userName)

        UserManagerSDK(main).logout()
        val next = SdkFlow.login(host, RecordingAuth())
        next.click(R.id.btnAccount)
        // The account button now opens the account login screen directly, with the last account
        // name already filled in.
        assertTrue(next.currentScreen() is LoginAccountSDKFragment)
        assertEquals("account1", next.text(R.id.etUserName))
    }

    @Test
    fun forgotPasswordPostsTheEmailAndShowsTheServersAnswer() {
        val host = SdkFlow.start("device-forgot")
        val main = SdkFlow.login(host, RecordingAuth())
        main.click(R.id.btnAccount)
        main.click(R.id.btnRegister)
        main.type(R.id.etUserNameRegister, "forgetful")
        main.type(R.id.edtPasswordRegister, "secret1")
        main.type(R.id.edtConfirmPasswordRegister, "secret1")
        // etDefault is the email field that the config's InputRegister adds, so this user has an
        // email the reset request can match.
        main.type(R.id.etDefault, "forgetful@example.com")
        main.click(R.id.btnRegister)
        TestServer.awaitValue { UserManagerSDK(main).user }
        UserManagerSDK(main).logout()

        val next = SdkFlow.login(host, RecordingAuth())
        next.click(R.id.btnAccount)
        next.click(R.id.tvForgotPassword)
        next.type(R.id.etEmail, "not-an-email")
        next.click(R.id.btnSend)
        // An address with no valid form is refused on the screen before any request.
        assertEquals("The email is not valid", next.text(R.id.tvEmailFail))
        next.type(R.id.etEmail, "nobody@example.com")
        next.click(R.id.btnSend)
        // An unknown email comes back from the server as a toast rather than a dialog.
        TestServer.awaitValue { ShadowToast.getTextOfLatestToast().takeIf { it == "No account has this email" } }
        next.type(R.id.etEmail, "forgetful@example.com")
        next.click(R.id.btnSend)
        val answer = TestServer.awaitValue { SdkFlow.latestDialog()?.takeIf { it.isShowing } }
        assertEquals("A link to reset your password has been sent to forgetful@example.com", shadowOf(answer).message.toString())
    }

    @Test
    fun configFlagsHideTheLoginButtons() {
        val main = SdkFlow.login(SdkFlow.start("device-flags"), RecordingAuth())
        val login = main.currentScreen() as LoginSDKFragment
        assertEquals(View.VISIBLE, main.screen<View>(R.id.btnLoginFacebook).visibility)
        // With quick play and Facebook off and only Google on, the padding for social buttons goes
        // but the "or" divider stays.
        login.setConfigApp(ConfigModel(isShowQuickPlay = "0", isShowLoginFB = "0", isShowLoginGG = "1"))
        assertEquals(View.GONE, main.screen<View>(R.id.btnPlayNow).visibility)
        assertEquals(View.GONE, main.screen<View>(R.id.btnLoginFacebook).visibility)
        assertEquals(View.VISIBLE, main.screen<View>(R.id.btnLoginGoogle).visibility)
        assertEquals(View.GONE, main.screen<View>(R.id.viewPaddingLoginSocial).visibility)
        assertEquals(View.VISIBLE, main.screen<View>(R.id.clOr).visibility)
        // With both social logins off, the "or" divider is hidden too.
        login.setConfigApp(ConfigModel(isShowLoginFB = "0", isShowLoginGG = "0"))
        assertEquals(View.GONE, main.screen<View>(R.id.clOr).visibility)
    }

    @Test
    fun sixTapsOnOrToggleTheDebugLogAndItsTopic() {
        val main = SdkFlow.login(SdkFlow.start("device-debug"), RecordingAuth())
        assertFalse(SessionManagerSDK.instance.sessionIsDebugAPI)
        // Five taps change nothing; the sixth switches the debug log on.
        repeat(5) { main.click(R.id.tvOr) }
        assertFalse(SessionManagerSDK.instance.sessionIsDebugAPI)
        main.click(R.id.tvOr)
        assertTrue(SessionManagerSDK.instance.sessionIsDebugAPI)
        assertEquals("Debug log on", ShadowToast.getTextOfLatestToast())
        // Switching the debug log on subscribes to AndroidTest and unsubscribes from All;
        // switching it off below reverses this, giving five operations in all.
        assertEquals(listOf("S!All", "S!AndroidTest", "U!All"), SdkFlow.topicOperations(3))
        main.click(R.id.tvOr)
        assertFalse(SessionManagerSDK.instance.sessionIsDebugAPI)
        assertEquals("Debug log off", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("S!All", "S!AndroidTest", "U!All", "S!All", "U!AndroidTest"), SdkFlow.topicOperations(5))
    }

    @Test
    fun socialButtonsReachTheSignInPackagesAndASignInResultIsPostedToTheServer() {
        val auth = RecordingAuth()
        val main = SdkFlow.login(SdkFlow.start("device-social"), auth)
        // Reflection gives the login fragment's manager and its callback, so sign-in results can
        // be delivered directly instead of through the sign-in screens.
        val manager = LoginSDKFragment::class.java.getDeclaredField("loginFbGoogleManager").apply { isAccessible = true }
            .get(main.currentScreen()) as LoginFbGoogleManagerSDK
        val callBack = LoginFbGoogleManagerSDK::class.java.getDeclaredField("callBack").apply { isAccessible = true }
            .get(manager) as LoginFbGoogleManagerSDK.CallBackLogin
        main.click(R.id.btnLoginGoogle)
        // The Google button starts Google's sign-in activity for a result.
        assertEquals(SignInHubActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        // Google's service is absent here: its failure re-enables the buttons.
        callBack.onLoginGoogleFailed()
        assertEquals("Google login failed", ShadowToast.getTextOfLatestToast())
        main.click(R.id.btnLoginFacebook)
        assertEquals(FacebookActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)

        // Facebook's answer, as its callback would bring it, is posted to the server.
        val token = AccessToken("fb-token", "1234567890", "fb-user-1", null, null, null, null, null, null, null)
        callBack.onLoginFacebookSuccess(LoginResult(token, null, emptySet(), emptySet()))
        assertTrue(TestServer.awaitValue { auth.users.firstOrNull() }.accessToken.isNotEmpty())
    }

    @Test
    fun logoutWithAndWithoutConfirmAndWhenNotLoggedIn() {
        val (host, _) = SdkFlow.playNow("device-logout")
        val auth = RecordingAuth()
        // With confirmation on, logout first asks in a dialog and reports nothing until it is
        // confirmed.
        SDKManager.logout(host, true, auth)
        assertEquals("Do you want to log out of your account?", shadowOf(SdkFlow.latestDialog()!!).message.toString())
        assertTrue(auth.logouts.isEmpty())
        SdkFlow.confirmDialog()
        TestServer.awaitValue { true }
        assertEquals(listOf(true), auth.logouts)
        assertEquals("", SDKManager.getAccessToken())

        // Logging out with no user reports false and shows a toast.
        SDKManager.logout(host, false, auth)
        assertEquals(listOf(true, false), auth.logouts)
        assertEquals("You are not logged in", ShadowToast.getTextOfLatestToast())

        SdkFlow.playNow("device-logout")
        // Without confirmation, a logged-in user is logged out at once and true is reported.
        SDKManager.logout(host, false, auth)
        assertEquals(listOf(true, false, true), auth.logouts)
    }
}
