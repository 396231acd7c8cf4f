/*
 * Serves as the single entry point a host game uses to start the SDK and open its login, payment,
 * event, feedback and update-check flows. initSDK must run first. It records the host package and
 * version, restarts Koin with the SDK module, and creates the user manager. It then starts Adjust,
 * the session stores, Facebook, OneSignal, the Play review manager, analytics and Firebase. Most
 * public calls begin with sdkInitialized, which throws until that has happened. Each flow stores
 * the caller's callback in a shared field, so only the latest caller of a given kind is kept.
 */
package online.drasavel.sdk.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.security.ProviderInstaller
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal

import java.util.Date

import javax.net.ssl.SSLContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.AnalyticsAppManagerSDK
import online.drasavel.sdk.data.manager.SessionDataChargeSDK
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.manager.UserManagerSDK
import online.drasavel.sdk.data.model.ChargeToGameResultModel
import online.drasavel.sdk.data.model.CheckUpdateModel
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataCheckUpdatePostAPI
import online.drasavel.sdk.data.network.utils_network.ApiClientSDKLegacy
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.di.appModuleSDK
import online.drasavel.sdk.fcm.MyNotificationOpenedHandler
import online.drasavel.sdk.ui.main.activity.MainSDKActivity
import online.drasavel.sdk.ui.main.activity.PaymentSDKActivity
import online.drasavel.sdk.utils.AdjustUtilsSDK
import online.drasavel.sdk.utils.AppMessage
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.logMsg
import online.drasavel.sdk.utils.toast

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

object SDKManager {

    //============================ Variable  ===================================

    private var IS_INIT_SDK: Boolean = false
    /**
     * Assigned only in initSDK. Reading it earlier, for example through getAccessToken, throws
     * because the property is lateinit.
     */
    internal lateinit var userManager: UserManagerSDK
    /**
     * Stays null until initRateApp runs inside initSDK.
     */
    private var reviewManager: ReviewManager? = null

    var isShowPopupLoginSuccess: Boolean = false
    var isShowPopupPaymentSuccess: Boolean = false
    var isShowPopupSyncAccountSuccess: Boolean = false
    var isShowPopupRegisterSuccess: Boolean = false
    var isShowPopupRefreshUserSuccess: Boolean = false
    /**
     * When true, a completed logout at once reopens the login screen and passes it the same
     * callback.
     */
    var isCallLoginWhenLogout: Boolean = false

    //============================ Callback ===================================

    private var feedBackCallback: FeedbackAppCallback? = null
    /**
     * Overwritten by every login and logout call. When payment or showPopupEvent falls back to
     * login(context, null), this field becomes null.
     */
    internal var authCallback: AuthCallback? = null
    internal var paymentCallback: PaymentCallback? = null
    internal var checkUpdateCallback: CheckUpdateCallback? = null

    /**
     * These three values use private set and stay empty strings until initSDK fills them.
     * checkUpdate sends them as the game's identity.
     */
    var versionNameGame: String = ""
        private set
    var versionCodeGame: String = ""
        private set
    var packageNameGame: String = ""
        private set

    private lateinit var analyticsAppManager: AnalyticsAppManagerSDK

    //============================ Feedback App ===================================

    interface FeedbackAppCallback {
        fun onFeedbackAppResult(result: Boolean, e: String)
    }

    //============================ Auth ===================================

    interface AuthCallback {
        fun onLoginSuccess(user: UserModel)
        fun onLoginFail(e: String)
        fun onLogoutResult(result: Boolean)
    }

    //============================ Payment ===================================

    interface PaymentCallback {
        fun onPaymentSuccess(chargeToGameResult: ChargeToGameResultModel?)
        fun onPaymentFail(e: String)
    }

    //============================ Check Update ===================================

    interface CheckUpdateCallback {
        /**
         * isShow is 0 when the response carries no data. A value of 1 also opens the built-in
         * popup when checkUpdate runs with isUpdateInSDK true.
         */
        fun onCheckUpdateSuccess(isShow: Int, data: CheckUpdateModel?)
        fun onUpdate()
        fun onPlayGame()
    }

    //============================ INIT ===================================

    fun initSDK(application: Application) {
        // The flag is set before any setup runs, so later calls return at once and the steps below
        // run at most once per process.
        if (IS_INIT_SDK) return
        IS_INIT_SDK = true
        packageNameGame = application.packageName
        // On API 28 and above, longVersionCode is narrowed to Int; older devices read versionCode.
        // Concatenating with "" turns the number into a string, so 42 becomes "42".
        versionCodeGame = "" + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) application.packageManager.getPackageInfo(application.packageName, 0).longVersionCode.toInt() else application.packageManager.getPackageInfo(application.packageName, 0).versionCode)
        versionNameGame = application.packageManager.getPackageInfo(application.packageName, 0).versionName.checkNull()

        // startKoin fails if a Koin application is already running, so any existing one is stopped
        // first.
        stopKoin()
        startKoin {
            androidContext(application)
            modules(appModuleSDK)
        }

        userManager = UserManagerSDK(application)

        // The analytics manager is created only after these steps, so its init event is logged
        // once the third-party SDKs are set up.
        initAdjust(application)
        initSessionData(application)
        initFacebookSdk(application)
        initOneSignal(application)
        initRateApp(application)

        analyticsAppManager = AnalyticsAppManagerSDK(application, application.getMyDeviceId())
        analyticsAppManager.setEventInitSDK()

        // Firebase is initialised before the subscription on the next line, which goes through
        // FirebaseMessaging.
        FirebaseApp.initializeApp(application)

        registerTopicFCM("All")

        // This updates the security provider and builds a TLSv1.2 context. Any failure is only
        // logged, and initialisation goes on.
        try {
            ProviderInstaller.installIfNeeded(application)
            val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, null)
            sslContext.createSSLEngine()
        } catch (_: Exception) {
            Log.e("SecurityException", "Google Play Services not available.")
        }
        // The rest of the setup runs on a new main-thread scope that is not tied to any lifecycle,
        // so initSDK returns before that setup finishes.
        CoroutineScope(Dispatchers.Main).launch {
            initSdkCoroutine(application)
        }
    }

    private fun initRateApp(application: Application) {
        reviewManager = ReviewManagerFactory.create(application)
    }

    private fun initSessionData(application: Application) {
        SessionManagerSDK.instance.init(application)
        SessionDataChargeSDK.getInstance().init(application)
    }

    private fun initOneSignal(application: Application) {
        // OneSignal Initialization
        OneSignal.initWithContext(application)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        // The handler gets the application context, so it does not hold on to any one activity.
        OneSignal.setNotificationOpenedHandler(MyNotificationOpenedHandler(application))
    }

    /**
     * This method does not check initialisation. The prompt is shown 300 ms later on the main
     * thread.
     */
    fun promptForPushNotifications() {
        logMsg("handle promptForPushNotifications")
        CoroutineScope(Dispatchers.Main).launch {
            delay(300)
            OneSignal.promptForPushNotifications()
        }
    }


    private fun initFacebookSdk(application: Application) {
        // Automatic app-event logging is enabled, and an activation is recorded at startup.
        FacebookSdk.sdkInitialize(application)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        AppEventsLogger.activateApp(application)
    }

    // Requests the Google Play In-App Review flow and reports the outcome to the callback.
    fun feedbackApp(activity: Activity, callback: FeedbackAppCallback?) {
        // Throws before any event is logged or the callback is stored.
        sdkInitialized()
        analyticsAppManager.setEventClickFeedbackApp()
        analyticsAppManager.setEventCallSDK()

        // Stored in a field, so if calls overlap, every listener reports to the callback from the
        // latest call.
        feedBackCallback = callback

        try {
            // After initSDK this is never null. An exception thrown synchronously here goes to the
            // catch below, which passes on the exception message.
            val request = reviewManager!!.requestReviewFlow()
            request.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo = request.result

                    val flow =
                        reviewManager!!.launchReviewFlow(
                            activity,
                            reviewInfo
                        )
                    // A failed launch reaches the failure listener. For that task, the complete
                    // listener sees neither success nor cancellation, so the failure is reported
                    // once.
                    flow.addOnFailureListener {
                        // Log an error
                        feedBackCallback?.onFeedbackAppResult(false, "Feedback Failed")
                        logMsg("onFeedbackAppResult: false, Feedback Failed")
                    }
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                feedBackCallback?.onFeedbackAppResult(
                                    true,
                                    "Feedback Completed, Thank You!"
                                )
                                logMsg("onFeedbackAppResult: true, Feedback Completed")
                            } else if (it.isCanceled) {
                                feedBackCallback?.onFeedbackAppResult(false, "Feedback Dismissed")
                                logMsg("onFeedbackAppResult: false, Feedback Dismissed")
                            }
                        }
                } else {
                    // There was some problem, log or handle the error code.
                    if (request.exception is ReviewException) {
                        // The callback receives the numeric Play error code as its message string.
                        val errorCode = (request.exception as ReviewException).errorCode
                        feedBackCallback?.onFeedbackAppResult(false, errorCode.toString())
                    } else {
                        feedBackCallback?.onFeedbackAppResult(false, "In-App Request Failed")
                    }
                    logMsg("onFeedbackAppResult: false, In-App Request Failed")
                }
            }
        } catch (e: Exception) {
            feedBackCallback?.onFeedbackAppResult(false, e.message.toString())
        }
    }


    /**
     * A user who is not logged in is sent to login with no callback; otherwise the event screen
     * opens.
     */
    fun showPopupEvent(context: Context) {
        sdkInitialized()
        analyticsAppManager.setEventClickEvent()
        analyticsAppManager.setEventCallSDK()

        if (!userManager.isLogged())
            login(context, null)
        else
            MainSDKActivity.startMainSDKActivity(
                context, "keyScreenEvent"
            )
    }

    fun payment(
        context: Context,
        packageId: String,
        orderId: String,
        serverId: String,
        otherData: String? = null,
        callback: PaymentCallback,
    ) {
        sdkInitialized()
        AdjustUtilsSDK.adjustTrackEvent(context.getString(R.string.ADJUST_EVENT_TOKEN_CLICK_PAYMENT))
        analyticsAppManager.setEventClickPayment()
        analyticsAppManager.setEventCallSDK()
        // The callback is stored before the login check, so it stays set even when the user is
        // sent to login instead. In that branch no payment screen opens.
        paymentCallback = callback

        if (!userManager.isLogged())
            login(context, null)
        else
            PaymentSDKActivity.startPaymentActivity(context, packageId, orderId, serverId, otherData)
    }

    fun login(context: Context, callback: AuthCallback?) {
        sdkInitialized()
        // Replaces any earlier callback, including with null.
        authCallback = callback
        AdjustUtilsSDK.adjustTrackEvent(context.getString(R.string.ADJUST_EVENT_TOKEN_CLICK_LOGIN))
        analyticsAppManager.setEventClickLogin()
        analyticsAppManager.setEventCallSDK()

        MainSDKActivity.startMainSDKActivity(
            context, "keyScreenLogin"
        )
    }

    fun logout(activity: Activity, isShowConfirm: Boolean, callback: AuthCallback) {
        sdkInitialized()

        analyticsAppManager.setEventClickLogout()
        analyticsAppManager.setEventCallSDK()
        authCallback = callback

        // The new callback has already replaced the old one. Here it gets false, and a toast is
        // shown.
        if (!userManager.isLogged()) {
            Toast.makeText(
                activity,
                activity.getString(R.string.you_are_not_login),
                Toast.LENGTH_SHORT
            ).show()
            callback.onLogoutResult(false)
            return
        }

        if (isShowConfirm) {
            AppMessage.ShowMessageConfirm(activity).apply {
                setTitle(activity.getString(R.string.notification))
                setMessage(activity.getString(R.string.you_want_to_logout_your_account))
                setTextConfirm(activity.getString(R.string.confirm))
                setTextCancel(activity.getString(R.string.cancel))
                setListener(object : AppMessage.EventMessage {
                    override fun onYes() {
                        // Login state is checked again because it may have changed while the
                        // dialog was open. The callback gets true either way.
                        if (userManager.isLogged()) userManager.logout()
                        callback.onLogoutResult(true)

                        if (isCallLoginWhenLogout) login(activity, callback)
                    }
                })

                show()
            }

        } else {
            // With no confirmation, the logout and the true result happen at once.
            userManager.logout()
            callback.onLogoutResult(true)
            if (isCallLoginWhenLogout) login(activity, callback)
        }
    }

    fun checkUpdate(
        activity: Activity,
        lifecycleOwner: LifecycleOwner,
        isUpdateInSDK: Boolean = true,
        callback: CheckUpdateCallback,
    ) {
        sdkInitialized()
        checkUpdateCallback = callback
        analyticsAppManager.setEventCallCheckUpdate()
        analyticsAppManager.setEventCallSDK()

        // When the player taps update, onUpdate fires. Any other button, or closing the popup,
        // counts as choosing to play.
        fun showPopupUpdate(activity: Activity, model: CheckUpdateModel) {
            AppMessage.ShowPopupCheckUpdate.Builder(activity).apply {
                setTitle(activity.getString(R.string.notification))
                setMessage(model.desc.checkNull())
                setListButtonAction(model.button)
                setListener(object : AppMessage.EventPopup {
                    override fun onClick(isUpdate: Boolean) {
                        super.onClick(isUpdate)
                        if (isUpdate) {
                            checkUpdateCallback?.onUpdate()
                        } else {
                            checkUpdateCallback?.onPlayGame()
                        }
                    }

                    override fun onClosePopup() {
                        super.onClosePopup()
                        checkUpdateCallback?.onPlayGame()
                    }
                }).build()
            }
        }

        @OptIn(ExperimentalCoroutinesApi::class)
        class CheckUpdateSDKManager {

            /**
             * Starts with a default request. Assigning a new value to this StateFlow is what
             * starts a network call.
             */
            private val requestChannel = MutableStateFlow(DataCheckUpdatePostAPI())

            /**
             * Values with an empty versionName are dropped. flatMapLatest cancels a call still in
             * flight when a newer request arrives. asLiveData collects only while the result is
             * observed.
             */
            val response: LiveData<Resource<ServiceResponse<CheckUpdateModel>>> = requestChannel
                .filter { it.versionName.isNotEmpty() }
                .flatMapLatest {
                    flow {
                        val response = ApiClientSDKLegacy.getCheckUpdateLegacyService().checkUpdateAPI(it).enqueue()

                        emit(response)
                    }
                }.asLiveData()

            /**
             * Returns the same instance so callers can chain further calls.
             */
            fun callAPI(dataPostAPI: DataCheckUpdatePostAPI): CheckUpdateSDKManager {
                requestChannel.value = dataPostAPI
                return this
            }

            /**
             * Puts the default request back once a result has been handled.
             */
            fun reset() {
                requestChannel.value = DataCheckUpdatePostAPI()
            }
        }

        // A new manager and a new observer are created on every call. Each is bound to the given
        // lifecycleOwner.
        val checkUpdateSdkManager = CheckUpdateSDKManager()

        checkUpdateSdkManager.response.observe(lifecycleOwner) {
            when (it.status) {
                // Statuses other than SUCCESS and ERROR are ignored.
                Resource.SUCCESS -> {
                    // The first lambda takes the response apart and keeps only its third component
                    // as data. The second lambda sends the player on to the game.
                    it.getResponse({ (_, _, data) ->
                        val isShow = data?.isShow ?: 0
                        checkUpdateCallback?.onCheckUpdateSuccess(isShow, data)
                        if (isUpdateInSDK && isShow == 1 && data != null) showPopupUpdate(activity, data)
                    }, {
                        checkUpdateCallback?.onPlayGame()
                    })
                    checkUpdateSdkManager.reset()
                }
                // A network error never shows a popup; it only sends the player on to the game.
                Resource.ERROR -> {
                    checkUpdateCallback?.onPlayGame()
                    checkUpdateSdkManager.reset()
                }
            }
        }

        // The build code comes from the activity's package, while versionName below is the SDK's
        // own constant "1.0.3".
        val versionCode = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode.toInt() else activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode)
        val versionName = getVersionNameSDK()
        // One timestamp is computed and used in both the hash and the request body, so the two
        // match.
        val timeServer = DateTimeUtilsSDK.formatTimeToNumber(Date())

        val hash = HashUtilsSDK.getHashCodeGetCheckUpdate(
            context = activity,
            appKey = activity.getString(R.string.APP_KEY),
            versionSDK = versionName.checkNull(),
            versionBuild = versionCode.toString().checkNull(),
            clientOS = "android",
            dateTime = timeServer
        )

        // Setting this value triggers the flow that the observer above watches. PC carries the
        // Adjust click label that initAdjust stores in the session.
        checkUpdateSdkManager.callAPI(
            DataCheckUpdatePostAPI(
                versionCodeGame = versionCodeGame,
                versionNameGame = versionNameGame,
                packageNameGame = packageNameGame,
                urlAPI = activity.getString(R.string.URL_CHECK_UPDATE),
                appKey = activity.getString(R.string.APP_KEY),
                versionName = versionName.checkNull(),
                versionCode = versionCode.toString().checkNull(),
                packageName = activity.packageName,
                deviceID = activity.getMyDeviceId(),
                ipLocalDevice = getLocalIpAddress(),
                os = "android",
                TimeServer = timeServer,
                hashCode = hash,
                PC = SessionManagerSDK.instance.sessionDataCPCode
            )
        )
    }

    /**
     * Logs directly to Firebase Analytics with no initialisation check.
     */
    fun addEventFirebaseSDK(
        context: Context,
        nameOfEvent: String,
        params: Bundle,
    ) {
        FirebaseAnalytics.getInstance(context).logEvent(nameOfEvent, params)
    }

    fun getVersionCodeSDK() = "3"

    fun getVersionNameSDK() = "1.0.3"

    /**
     * Produces "VersionName: 1.0.3 & VersionCode: 3".
     */
    fun getVersionSDK() = "VersionName: ${getVersionNameSDK()} & VersionCode: ${getVersionCodeSDK()}"

    /**
     * Each call flips the debug setting. Turning it on moves the FCM subscription from "All" to
     * "AndroidTest"; turning it off moves it back, and a toast reports the new state.
     */
    fun debugLog(context: Context) {
        if (SessionManagerSDK.instance.sessionIsDebugAPI) {
            registerTopicFCM("All")
            unRegisterTopicFCM("AndroidTest")
            SessionManagerSDK.instance.setSessionIsDebugAPI(false)
            context.toast(context.getString(R.string.close_function_log_debug))
        } else {
            registerTopicFCM("AndroidTest")
            unRegisterTopicFCM("All")
            SessionManagerSDK.instance.setSessionIsDebugAPI(true)
            context.toast(context.getString(R.string.open_function_log_debug))
        }
    }

    /**
     * Returns an empty string when there is no user or token. Before initSDK it throws, because
     * userManager is still unassigned.
     */
    fun getAccessToken() = userManager.user?.accessToken ?: ""

    fun registerTopicFCM(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }

    fun unRegisterTopicFCM(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
    }

    fun sendLogClickBanner(
        context: Context,
        appId: String,
        currentActivity: String,
        currentAction: String,
        ext: String = "") {
        // No-op
    }

    /**
     * Forwards only activity resume and pause to Adjust; the other lifecycle events do nothing.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?,
        ) {
        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle,
        ) {
        }

        override fun onActivityDestroyed(activity: Activity) {

        }
    }

    private fun initAdjust(application: Application) {
        // Builds a separate UserManagerSDK here, only to read the stored config.
        val configModel: ConfigModel? = UserManagerSDK(application).config

        val appToken = application.getString(R.string.ADJUST_APP_TOKEN)
        // A config environment of "0" selects sandbox. A null config or any other value selects
        // production.
        val environment: String = if (configModel != null && configModel.environment == "0") AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION

        // change the log level
        val config = AdjustConfig(application.applicationContext, appToken, environment)
        // Verbose logging is turned on. Each listener below writes its result to the
        // "[SDK_LOG_ADJUST]" tag.
        config.setLogLevel(LogLevel.VERBOSE)
        config.setOnAttributionChangedListener { attribution ->
            Log.d("[SDK_LOG_ADJUST]", "Attribution callback called!")
            Log.d(
                "[SDK_LOG_ADJUST]",
                "Attribution: $attribution"
            )
        }

        config.setOnEventTrackingSucceededListener { eventSuccessResponseData ->
            Log.d("[SDK_LOG_ADJUST]", "Event success callback called!")
            Log.d(
                "[SDK_LOG_ADJUST]",
                "Event success data: $eventSuccessResponseData"
            )
        }

        config.setOnEventTrackingFailedListener { eventFailureResponseData ->
            Log.d("[SDK_LOG_ADJUST]", "Event failure callback called!")
            Log.d(
                "[SDK_LOG_ADJUST]",
                "Event failure data: $eventFailureResponseData"
            )
        }

        config.setOnSessionTrackingSucceededListener { sessionSuccessResponseData ->
            Log.d("[SDK_LOG_ADJUST]", "Session success callback called!")
            Log.d(
                "[SDK_LOG_ADJUST]",
                "Session success data: $sessionSuccessResponseData"
            )
        }

        config.setOnSessionTrackingFailedListener { sessionFailureResponseData ->
            Log.d("[SDK_LOG_ADJUST]", "Session failure callback called!")
            Log.d(
                "[SDK_LOG_ADJUST]",
                "Session failure data: $sessionFailureResponseData"
            )
        }

        // Saves the attribution click label as the session's CP code, which checkUpdate later
        // sends as PC.
        config.setOnAttributionChangedListener { attribution ->
            val clickLabel = attribution?.clickLabel.checkNull()
            // Access the click_label
            SessionManagerSDK.instance.setSessionDataCPCode(clickLabel)
        }

        // Allows Adjust to keep sending events while the app is in the background.
        config.setSendInBackground(true)

        Adjust.onCreate(config)

        // Registering these callbacks lets Adjust follow the app's resume and pause after
        // onCreate.
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        Adjust.setEnabled(true)
    }

    /**
     * Throws a plain Exception until initSDK has set the flag.
     */
    private fun sdkInitialized() {
        if (IS_INIT_SDK.not()) {
            throw Exception("Error developer: The SDK has not been initialized, make sure to call SDKManager.initSDK(application: Application) first.")
        }
    }
}
