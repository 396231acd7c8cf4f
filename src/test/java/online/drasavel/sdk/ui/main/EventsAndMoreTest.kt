/*
 * Exercises the SDK's secondary features against the stub server: the events popup with its
 * WebView tabs and links, OneSignal notifications opened into NotificationSDKActivity, the update
 * check, the in-app review request, the push permission prompt and FCM topic changes. Each test
 * reaches its screen through SdkFlow, pumps the main looper with TestServer.awaitValue until the
 * asynchronous result appears, and reads started intents, dialogs and WebView URLs from
 * Robolectric shadows. Started intents are queued per context, so each nextStartedActivity read
 * consumes one launch and the next read sees the following one.
 */
package online.drasavel.sdk.ui.main

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button

import androidx.fragment.app.FragmentActivity

import com.google.android.play.core.review.model.ReviewErrorCode
import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.PermissionsActivity

import java.time.Duration

import online.drasavel.sdk.R
import online.drasavel.sdk.TestServer
import online.drasavel.sdk.data.manager.UserManagerSDK
import online.drasavel.sdk.data.model.CheckUpdateModel
import online.drasavel.sdk.fcm.MyNotificationOpenedHandler
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.main.SdkFlow.click
import online.drasavel.sdk.ui.main.SdkFlow.screen
import online.drasavel.sdk.ui.main.activity.MainSDKActivity
import online.drasavel.sdk.ui.main.activity.NotificationSDKActivity
import online.drasavel.sdk.ui.main.fragment.TabEventSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.EventDetailSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.EventSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.LoginSDKFragment

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsAndMoreTest {

    /** The layout starts with all five buttons; the server's answer shows four. */
    private fun MainSDKActivity.eventButtons() = TestServer.awaitValue {
        (currentScreen() as? EventSDKFragment)?.view?.takeIf { it.findViewById<View>(R.id.btnFive)?.visibility == View.GONE }
    }

    @Test
    fun eventsShowTheServersButtonsATapLoadsItsTabAndItsLinksOpenTheDetailDiallerAndMail() {
        // playNow gives the host activity and the user it logged in; that user's token must appear
        // in the tab URLs below.
        val (host, user) = SdkFlow.playNow("device-events")
        SDKManager.showPopupEvent(host)
        // showPopupEvent launches MainSDKActivity from the host, and started builds that launched
        // activity.
        val main = SdkFlow.started(host, MainSDKActivity::class.java)
        // Waiting for the fifth button to be GONE makes sure the server's list has been applied,
        // not just the layout's default of five.
        val buttons = main.eventButtons()
        assertEquals(View.VISIBLE, buttons.findViewById<View>(R.id.btnFour)!!.visibility)

        buttons.findViewById<View>(R.id.btnOne)!!.performClick()
        // The lambda gives true on its first pass, so this only runs the main looper once, letting
        // the tap's fragment transaction commit.
        TestServer.awaitValue { true }
        // single() also fails if the tap added no child tab or more than one.
        val tab = (main.currentScreen() as EventSDKFragment).childFragmentManager.fragments.single() as TabEventSDKFragment
        val tabView = tab.requireView().findViewById<WebView>(R.id.webView)!!
        // The tab loads the server's link with appKey and the user's accessToken added as query
        // parameters.
        assertEquals("https://127.0.0.1/home?appKey=local-app-key&accessToken=${user.accessToken}", shadowOf(tabView).lastLoadedUrl)

        // tel: and mailto: links go to the dialler and to mail as such.
        shadowOf(tabView).webViewClient.shouldOverrideUrlLoading(tabView, "tel:0912 345 678")
        // The spaces in "tel:0912 345 678" are dropped before the dialler intent is started.
        assertEquals("tel:0912345678", shadowOf(main).nextStartedActivity.dataString)
        shadowOf(tabView).webViewClient.shouldOverrideUrlLoading(tabView, "mailto:help@example.com")
        assertEquals("mailto:help@example.com", shadowOf(main).nextStartedActivity.dataString)

        // A privatecmn: link opens the detail screen inside the SDK, loaded over https with the
        // same two query parameters as the tab.
        shadowOf(tabView).webViewClient.shouldOverrideUrlLoading(tabView, "privatecmn://127.0.0.1/news")
        TestServer.awaitValue { true }
        val detail = main.currentScreen() as EventDetailSDKFragment
        val detailView = detail.requireView().findViewById<WebView>(R.id.webView)!!
        assertEquals("https://127.0.0.1/news?appKey=local-app-key&accessToken=${user.accessToken}", shadowOf(detailView).lastLoadedUrl)
        shadowOf(detailView).webViewClient.shouldOverrideUrlLoading(detailView, "cmn://close")
        TestServer.awaitValue { true }
        assertTrue(main.currentScreen() is EventSDKFragment)
    }

    @Test
    fun eventsNeedALoginAndAnExpiredTokenRefreshesThroughLogin() {
        // With no stored user, asking for events shows the login screen instead.
        val host = SdkFlow.start("device-events-login")
        SDKManager.showPopupEvent(host)
        assertTrue(SdkFlow.started(host, MainSDKActivity::class.java).currentScreen() is LoginSDKFragment)

        val (_, user) = SdkFlow.playNow("device-events-login")
        // The stored user keeps its id but carries a replaced token, so the next events request
        // falls back to the login screen.
        UserManagerSDK(host).storeUser(user.copy(accessToken = "expired-token"))
        SDKManager.showPopupEvent(host)
        val main = SdkFlow.started(host, MainSDKActivity::class.java)
        // A click on the play-now button does nothing while it is disabled, so the test waits
        // until the screen enables it.
        TestServer.awaitValue { (main.currentScreen() as? LoginSDKFragment)?.view?.findViewById<Button>(R.id.btnPlayNow)?.takeIf { it.isEnabled } }
        main.click(R.id.btnPlayNow)
        main.eventButtons()
        // After the re-login, the same activity goes on to show the events buttons and is not
        // finished.
        assertFalse(main.isFinishing)
    }

    /**
     * Builds a OneSignal notification whose custom field carries the id under "i" and, when given,
     * the SDK's data under "a". The notification is passed to the SDK's opened handler, and the
     * activity that the handler starts on the application is then built.
     */
    private fun openNotification(data: String?): NotificationSDKActivity {
        SdkFlow.start("device-notification")
        // "custom" holds a JSON string, not a nested object, so the inner object is turned into
        // text first.
        val payload = JSONObject().put("alert", "News").put("custom", JSONObject().put("i", "n-1").apply { if (data != null) put("a", JSONObject(data)) }.toString())
        // The JSON constructor of OSNotification is reached through reflection, with isAccessible
        // set.
        val notification = OSNotification::class.java.getDeclaredConstructor(JSONObject::class.java).apply { isAccessible = true }.newInstance(payload)
        MyNotificationOpenedHandler(RuntimeEnvironment.getApplication())
            .notificationOpened(OSNotificationOpenedResult(notification, OSNotificationAction(OSNotificationAction.ActionType.Opened, null)))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(NotificationSDKActivity::class.java, intent).setup().get()
    }

    /**
     * Pops the next launch that was started from the application; a non-null result means the app
     * itself was opened.
     */
    private fun launchedApp() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun aNotificationWithADialogAsksOrTellsThenOpensTheApp() {
        // With isShowDialog set, the activity shows a dialog with the message and stays open until
        // the dialog is confirmed.
        val activity = openNotification("""{"title":"News","isShowDialog":true,"titleDialog":"Update","messageDialog":"A new event is on"}""")
        assertEquals("A new event is on", shadowOf(SdkFlow.latestDialog()!!).message.toString())
        assertFalse(activity.isFinishing)
        SdkFlow.confirmDialog()
        assertTrue(activity.isFinishing)
        assertNotNull(launchedApp())

        // A plain message has Confirm only, which leads into the app.
        val message = openNotification("""{"title":"News","isShowDialog":true,"isDialogMessage":true,"messageDialog":"Hello"}""")
        // isDialogMessage hides the negative button, leaving Confirm as the only way on.
        assertEquals(View.GONE, SdkFlow.latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        SdkFlow.confirmDialog()
        assertTrue(message.isFinishing)
        assertNotNull(launchedApp())
    }

    @Test
    fun aNotificationWithoutADialogOrWithBadDataOpensTheAppAtOnce() {
        assertTrue(openNotification("""{"title":"News"}""").isFinishing)
        assertNotNull(launchedApp())
        // An extra that is not valid JSON still finishes the activity and opens the app.
        val bad = Robolectric.buildActivity(NotificationSDKActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), NotificationSDKActivity::class.java).putExtra("DataNotification", "{not json")).setup().get()
        assertTrue(bad.isFinishing)
        assertNotNull(launchedApp())
    }

    /**
     * Records each callback in call order: the isShow value with its data from each check, and the
     * user's choice in the popup.
     */
    private class RecordingUpdate : SDKManager.CheckUpdateCallback {
        val checks = mutableListOf<Pair<Int, CheckUpdateModel?>>()
        val choices = mutableListOf<String>()
        override fun onCheckUpdateSuccess(isShow: Int, data: CheckUpdateModel?) { checks += isShow to data }
        override fun onUpdate() { choices += "update" }
        override fun onPlayGame() { choices += "play" }
    }

    @Test
    fun checkUpdateOffersTheNewerVersionAndTheLatestGetsNoPopup() {
        SdkFlow.start("device-update")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val older = RecordingUpdate()
        // The app's version code is lower than LATEST_VERSION_CODE, so the answer has isShow 1 and
        // a popup is shown.
        SDKManager.checkUpdate(activity, activity, true, older)
        assertEquals(1, TestServer.awaitValue { older.checks.firstOrNull() }.first)
        val popup = SdkFlow.latestDialog()!!
        // The popup's view is a LinearLayout whose first button is the update choice, as the
        // recorded "update" confirms.
        val layout = shadowOf(popup).view as android.widget.LinearLayout
        (layout.getChildAt(0) as Button).performClick()
        assertEquals(listOf("update"), older.choices)

        @Suppress("DEPRECATION")
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionCode = TestServer.LATEST_VERSION_CODE
        val latest = RecordingUpdate()
        SDKManager.checkUpdate(activity, activity, true, latest)
        assertEquals(0, TestServer.awaitValue { latest.checks.firstOrNull() }.first)
        // The latest dialog is still the earlier popup, so the second check showed no new one.
        assertTrue(popup === SdkFlow.latestDialog())
    }

    @Test
    fun feedbackReportsThePlayReviewServicesAnswerToTheCallback() {
        val host = SdkFlow.start("device-review")
        val results = mutableListOf<Pair<Boolean, String>>()
        // The callback only records its result and message; the assertion waits until the first
        // result arrives.
        SDKManager.feedbackApp(host, object : SDKManager.FeedbackAppCallback {
            override fun onFeedbackAppResult(result: Boolean, e: String) { results += result to e }
        })
        // No Play Store here: the request fails and its error code reaches the callback.
        assertEquals(false to ReviewErrorCode.PLAY_STORE_NOT_FOUND.toString(), TestServer.awaitValue { results.firstOrNull() })
    }

    @Test
    fun pushPromptOpensItsScreenAndTopicsAreQueued() {
        val (host, _) = SdkFlow.playNow("device-misc")
        // Notifications off: the prompt opens OneSignal's permission screen, which the manifest declares.
        shadowOf(host.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        SDKManager.promptForPushNotifications()
        // Advances the main looper's clock by 300 ms so that delayed work due within that time
        // runs before the started launch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val prompt = TestServer.awaitValue { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals("com.onesignal.PermissionsActivity", prompt.component?.className)
        // resolveActivity gives null for a component that no manifest declares.
        assertNotNull(host.packageManager.resolveActivity(prompt, 0))
        // The screen asks for the permission; the user's answer closes it.
        val screen = Robolectric.buildActivity(PermissionsActivity::class.java, prompt).setup().get()
        // Waits until the permission screen has asked for a permission; answering with DENIED then
        // finishes the screen.
        val asked = TestServer.awaitValue { shadowOf(screen).lastRequestedPermission }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(screen.isFinishing)

        // After initSDK's subscription to All.
        assertEquals(listOf("S!All"), SdkFlow.topicOperations(1))
        SDKManager.registerTopicFCM("Events")
        SDKManager.unRegisterTopicFCM("Events")
        // Each entry is S! or U! followed by the topic, in call order, so registering and
        // unregistering Events adds S!Events and then U!Events.
        assertEquals(listOf("S!All", "S!Events", "U!Events"), SdkFlow.topicOperations(3))
    }
}
