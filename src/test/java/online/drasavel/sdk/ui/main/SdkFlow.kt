/*
 * Test helpers for the game's side of the SDK. RecordingAuth and RecordingPayment keep every
 * callback they get in call order. SdkFlow sets the device id, starts the test server, initialises
 * the SDK and builds the activities the SDK starts from a host activity. playNow chains start,
 * login and the Play Now click, then waits for the user reported to the auth callback. Activities
 * built through started are kept in controllers until destroy tears them down.
 */
package online.drasavel.sdk.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.google.firebase.FirebaseApp

import online.drasavel.sdk.R
import online.drasavel.sdk.TestServer
import online.drasavel.sdk.data.model.ChargeToGameResultModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.main.activity.MainSDKActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Keeps each logged-in user and each logout result in order; login failures are ignored.
 */
class RecordingAuth : SDKManager.AuthCallback {
    val users = mutableListOf<UserModel>()
    val logouts = mutableListOf<Boolean>()
    override fun onLoginSuccess(user: UserModel) { users += user }
    override fun onLoginFail(e: String) {}
    override fun onLogoutResult(result: Boolean) { logouts += result }
}

/**
 * Both lists fill in call order, so tests read the first report with firstOrNull and later ones by
 * index.
 */
class RecordingPayment : SDKManager.PaymentCallback {
    val successes = mutableListOf<ChargeToGameResultModel?>()
    val fails = mutableListOf<String>()
    override fun onPaymentSuccess(chargeToGameResult: ChargeToGameResultModel?) { successes += chargeToGameResult }
    override fun onPaymentFail(e: String) { fails += e }
}

/**
 * The game's side of a run: initSDK on a device, a game activity, and the SDK screens it opens.
 */
object SdkFlow {
    fun start(deviceId: String): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The device id is written before initSDK runs, so the SDK is initialised on that device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        TestServer.start()
        TestServer.initSDK(app)
        // The returned plain Activity stands for the game: SDK calls are made from it and start
        // their screens from it.
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Keyed by the built activity; started adds to it and destroy removes from it.
     */
    private val controllers = mutableMapOf<Activity, ActivityController<*>>()

    /**
     * Builds the activity that the last SDK call started from host.
     */
    fun <A : Activity> started(host: Activity, type: Class<A>): A {
        val intent = shadowOf(host).nextStartedActivity ?: error("nothing started")
        // Fails with the started component if the SDK opened a different screen than type.
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
    }

    /**
     * Destroys a finished activity that started built, as the system does.
     */
    fun destroy(activity: Activity) {
        // Throws if the activity was not built by started or was already destroyed, since its
        // controller is then not in the map.
        controllers.remove(activity)!!.pause().stop().destroy()
    }

    /**
     * Returns the login screen only once its Play Now button is enabled, so callers can click it
     * at once.
     */
    fun login(host: Activity, auth: SDKManager.AuthCallback?): MainSDKActivity {
        SDKManager.login(host, auth)
        return started(host, MainSDKActivity::class.java).also { main ->
            TestServer.awaitValue<Button> { main.screen<Button>(R.id.btnPlayNow).takeIf { it.isEnabled } }
        }
    }

    /**
     * Finds id in the view of the screen's current fragment; throws if there is no current screen
     * or no such view.
     */
    fun <V : View> MainSDKActivity.screen(id: Int): V = currentScreen()!!.requireView().findViewById(id)!!

    fun MainSDKActivity.type(id: Int, text: String) = screen<EditText>(id).setText(text)

    fun MainSDKActivity.click(id: Int) {
        screen<View>(id).performClick()
        TestServer.awaitValue { true }
    }

    /**
     * The topic operations that Firebase has queued in this test (its service can't be reached
     * here), once there are count of them.
     */
    fun topicOperations(count: Int): List<String> = TestServer.awaitValue {
        // Firebase keeps its queued topic operations as one comma-separated string. Splitting it
        // and dropping empty parts turns "" into an empty list. The wait ends once there are at
        // least count entries, and all of them are returned.
        FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid", 0)
            .getString("topic_operation_queue", "")!!.split(',').filter { it.isNotEmpty() }.takeIf { it.size >= count }
    }

    /**
     * The last alert dialog that Robolectric saw, or null if none was shown.
     */
    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    fun confirmDialog() {
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestServer.awaitValue { true }
    }

    /**
     * Plays now on a new device and returns the logged-in user.
     */
    fun playNow(deviceId: String, auth: RecordingAuth = RecordingAuth()): Pair<Activity, UserModel> {
        // The user returned is the first one onLoginSuccess reports after the Play Now click.
        val host = start(deviceId)
        login(host, auth).click(R.id.btnPlayNow)
        return host to TestServer.awaitValue { auth.users.firstOrNull() }
    }
}
