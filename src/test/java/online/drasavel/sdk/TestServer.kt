package online.drasavel.sdk

import java.net.Socket

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.adjust.sdk.Adjust
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

import online.drasavel.sdk.ui.SDKManager

import online.drasavel.sdk.data.network.utils_network.Resource

import org.greenrobot.eventbus.EventBus

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

import android.os.Looper

/**
 * The SDK server's replacement (README's command) on the port that BASE_URL names, started once
 * for the test run and stopped with it.
 */
object TestServer {
    /** The account the server gives a banner page. */
    const val BANNER_USER = "banneruser"

    /** The newest game version the server knows; the app (version 9) is older. */
    const val LATEST_VERSION_CODE = 10

    private val process: Process by lazy {
        ProcessBuilder("java", "-Dsdk.bannerUsers=$BANNER_USER", "-Dsdk.latestVersionCode=$LATEST_VERSION_CODE", "stubs/SdkServer.java").inheritIO().start().also { process ->
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val end = System.currentTimeMillis() + 60_000
            while (!isUp()) {
                check(process.isAlive && System.currentTimeMillis() < end) { "the SDK server did not start" }
                Thread.sleep(100)
            }
        }
    }

    private fun isUp() = try {
        Socket("127.0.0.1", 8765).close()
        true
    } catch (e: Exception) {
        false
    }

    fun start() {
        process
    }

    /**
     * Runs the main looper until the request's last state is final (90 or 92).
     */
    fun <T> awaitFinal(results: List<Resource<T>>): Resource<T> =
        awaitValue { results.lastOrNull()?.takeIf { it.status != Resource.LOADING } }

    /**
     * Runs the main looper until value gives something.
     */
    fun <T : Any> awaitValue(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("no value")
    }

    /**
     * A device for a run: online, and the SDK not yet initialised. The SDK, EventBus's default bus,
     * Firebase's app and topic store and OneSignal's activity tracking are process-wide objects that
     * Robolectric keeps between tests, so the SDK's once-only flag and settings, the bus (with the
     * earlier tests' screens on it), Firebase and OneSignal (with an earlier test's application) start
     * as in a new process.
     */
    fun prepareDevice(app: Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        SDKManager::class.java.getDeclaredField("IS_INIT_SDK").apply { isAccessible = true }.setBoolean(SDKManager, false)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches").apply { isAccessible = true }.invoke(null)
        Class.forName("com.onesignal.ActivityLifecycleListener").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SDKManager.isShowPopupLoginSuccess = false
        SDKManager.isShowPopupPaymentSuccess = false
        SDKManager.isShowPopupSyncAccountSuccess = false
        SDKManager.isCallLoginWhenLogout = false
    }

    /**
     * After initSDK: Adjust stays offline and Facebook logs nothing.
     */
    fun quiet() {
        Adjust.setOfflineMode(true)
        FacebookSdk.setAutoLogAppEventsEnabled(false)
    }

    /**
     * SDKManager.initSDK as the game calls it.
     */
    fun initSDK(app: Application) {
        prepareDevice(app)
        SDKManager.initSDK(app)
        quiet()
    }
}
