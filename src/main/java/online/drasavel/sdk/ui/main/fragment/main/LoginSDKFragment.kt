/*
 * Runs the SDK's login screen. It offers quick device play, Facebook, Google and account login,
 * sends the chosen login to the server through Koin view models, and on success usually finishes
 * the host activity. Provider sign-in goes through LoginFbGoogleManagerSDK, whose callbacks keep
 * the provider result in a field and then build a signed request. The observers set up in initAPI
 * pass every response into handleResultLogin or handleResultRefreshUser. Each request needs the
 * activity's config: when it is missing, the fragment asks the activity for it with a type string,
 * and setConfigApp re-enters the matching call with isLoadConfig true, so the load is tried only
 * once more. On start-up a stored, logged-in user is refreshed by access token, and EventBus
 * events finish login from the stored user when another screen has already made the request.
 */
package online.drasavel.sdk.ui.main.fragment.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.LoginFbGoogleManagerSDK
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.EventBusModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataGetUserByAccessTokenPostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginFacebookPostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginGooglePostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginQuickDevicePostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.FragmentLoginSdkBinding
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.main.activity.BannerSDKActivity
import online.drasavel.sdk.ui.view_model.user.PostGetUserByAccessTokenVM
import online.drasavel.sdk.ui.view_model.user.PostLoginFacebookVM
import online.drasavel.sdk.ui.view_model.user.PostLoginGoogleVM
import online.drasavel.sdk.ui.view_model.user.PostLoginQuickDeviceVM
import online.drasavel.sdk.utils.AdjustUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.getHashKey
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.showPopupMessage
import online.drasavel.sdk.utils.toast
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.internet.NetworkUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implementing View.OnClickListener lets one onClick handle all four login buttons, told apart by
 * view id.
 */
class LoginSDKFragment :
    BaseFragmentSDK<FragmentLoginSdkBinding>(),
    View.OnClickListener {
    /**
     * Kept between the Facebook callback and callAPILoginFacebook, so the retry that setConfigApp
     * makes after a config load can rebuild the request without signing in again.
     */
    private var loginFaceBookResult: LoginResult? = null
    /**
     * Kept for the same reason as the Facebook result: callAPILoginGoogle reads it again when
     * setConfigApp retries after a config load.
     */
    private var loginGoogleResult: GoogleSignInAccount? = null

    /**
     * Only incremented, by the tap handler on the "or" label in init; nothing in this class sets
     * it back to zero.
     */
    var debugTapCount: Int = 0

    /**
     * Assigned in initLoginManager, which initValue calls before wiring the clicks. Calling
     * handleResult before initValue would throw UninitializedPropertyAccessException.
     */
    private lateinit var loginFbGoogleManager: LoginFbGoogleManagerSDK
    /**
     * Derived from the server user: true when dataWeb or linkWeb is non-empty, in which case a
     * banner activity opens instead of the usual success path.
     */
    private var showWebView = false
    /**
     * Holds the debug log collector launched in init on a standalone main-thread scope that is not
     * tied to the fragment lifecycle, so onDestroy has to cancel it.
     */
    private var jobDebugLog: Job? = null

    /**
     * One Koin view model per request type. Each exposes the response LiveData observed in
     * initAPI, and callAPI starts the request.
     */
    private val postLoginQuickDeviceVM: PostLoginQuickDeviceVM by viewModel()
    private val postLoginFacebookVM: PostLoginFacebookVM by viewModel()
    private val postLoginGoogleVM: PostLoginGoogleVM by viewModel()
    private val postGetUserByAccessTokenVM: PostGetUserByAccessTokenVM by viewModel()


    /**
     * Main-looper handler passed to every showPopupMessage call. onDestroy removes all of its
     * callbacks and messages by passing a null token.
     */
    private var handler: Handler= Handler(Looper.getMainLooper())


    /**
     * Delivered on the main thread. The two event types finish login from the stored user without
     * a new request. A hidden login screen leaves them to the screen opened over it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusModel) {
        if (isHidden) return
        // Any other typeEvent string falls through the when and is ignored.
        when (event.typeEvent) {
            "GET_DATA_LOGIN" -> {
                setDataLogin()
            }

            "GET_DATA_REFRESH_USER" -> {
                setDataRefreshUser()
            }
        }
    }

    companion object {
        /**
         * Attaches an empty argument bundle; this class reads no arguments.
         */
        fun newInstance(): LoginSDKFragment {
            val fragment = LoginSDKFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Hands the generated binding's inflate function to the base class.
     */
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentLoginSdkBinding
        get() = FragmentLoginSdkBinding::inflate

    /**
     * The order matters. initLoginManager runs before initEventClick so the Facebook and Google
     * buttons never meet an unassigned manager. initAPI attaches observers before setConfigApp can
     * fire the refresh request, so its LOADING status is seen. With a config already present, the
     * init type makes setConfigApp call callAPIRefreshUser, which logs a returning user in without
     * a tap.
     */
    override fun initValue(view: View, savedInstanceState: Bundle?) {
        init()
        initLoginManager()
        initEventClick()
        initAPI()
        getMainSDKActivity().config?.let {
            setConfigApp(it, "type-get-config-init")
        }
        getMainSDKActivity().baseContext.getHashKey()


    }

    private fun initEventClick() {
        binding.btnAccount.setOnClickListener(this)
        binding.btnPlayNow.setOnClickListener(this)
        binding.btnLoginFacebook.setOnClickListener(this)
        binding.btnLoginGoogle.setOnClickListener(this)
    }

    private fun init() {
        // The buttons stay disabled until a config exists; setConfigApp enables them.
        setEnableButtonAction(getMainSDKActivity().config != null)
        getMainSDKActivity().analyticsAppManager.setEventShowLogin()

        // Tapping "or" more than five times opens the debug log
        binding.tvOr.setOnClickListener {
            // The pre-increment means the sixth tap is the first to open the debug log, and every
            // later tap opens it again.
            if (++debugTapCount > 5) {
                SDKManager.debugLog(getMainSDKActivity())
            }
        }

        binding.tvSDKVer.text = SDKManager.getVersionNameSDK()
        // Both flows start at false and are passed to debugLogCollector together with this
        // fragment; the collector runs until jobDebugLog is cancelled.
        val netStateFlow = MutableStateFlow(false)
        val cpStateFlow = MutableStateFlow(false)
        jobDebugLog = CoroutineScope(Dispatchers.Main).launch {
            debugLogCollector(
                networkStateChecked = netStateFlow,
                cpBaseUrlStateChecked = cpStateFlow,
                fragment = this@LoginSDKFragment
            )
        }

    }

    /**
     * Shared reset after a failed or cancelled provider sign-in. It re-enables the buttons that
     * onClick disabled and logs out of both the provider manager and the SDK user store, so no
     * partial session remains.
     */
    private fun initLoginManagerFailed() {
        setEnableButtonAction(true)
        loginFbGoogleManager.logout()
        getMainSDKActivity().userManager.logout()
    }

    private fun initLoginManager() {
        loginFbGoogleManager =
            LoginFbGoogleManagerSDK(getMainSDKActivity(), object : LoginFbGoogleManagerSDK.CallBackLogin {

                // The buttons are re-enabled here, and the request's LOADING status disables them
                // again. A null account only shows a toast; unlike onLoginGoogleFailed it does not
                // log out.
                override fun onLoginGoogleSuccess(account: GoogleSignInAccount?) {
                    setEnableButtonAction(true)
                    if (account != null) {
                        loginGoogleResult = account
                        callAPILoginGoogle()
                    } else {
                        toast(getString(R.string.login_google_failed))
                    }
                }

                override fun onLoginGoogleFailed() {
                    initLoginManagerFailed()
                    toast(getString(R.string.login_google_failed))
                }

                // Mirrors the Google success path: the result is stored before
                // callAPILoginFacebook reads it from the field, and a null result only shows a
                // toast.
                override fun onLoginFacebookSuccess(loginResult: LoginResult?) {
                    setEnableButtonAction(true)
                    if (loginResult != null) {
                        loginFaceBookResult = loginResult
                        callAPILoginFacebook()
                    } else {
                        toast(getString(R.string.login_facebook_failed))
                    }
                }

                // A cancelled sign-in goes through the same full reset as a failed one.
                override fun onCancel() {
                    initLoginManagerFailed()
                    toast(getString(R.string.login_cancelled))
                }

                // The failure is both shown to the user and reported to analytics with the raw
                // exception message, which may be null in the report string.
                override fun onLoginFacebookFailed(exception: FacebookException?) {
                    initLoginManagerFailed()
                    toast(exception?.message.checkNull())
                    getMainSDKActivity().analyticsAppManager.setEventLoginFailed(
                        "Facebook signInResult:failed message=${exception?.message}",
                        getString(R.string.facebook)
                    )
                }
            })
    }

    private fun initAPI() {
        // Refresh-by-token observer. Success goes to handleResultRefreshUser. An error reuses
        // handleResultLogin with false to show the server message, then logs out so the stored
        // token is dropped.
        postGetUserByAccessTokenVM.response.observe(this) {
            when (it.status) {
                Resource.LOADING -> {
                    setEnableButtonAction(false)
                    showLoading()
                }

                Resource.SUCCESS -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventSyncAccountSuccess()
                    handleResultRefreshUser(it)
                }


                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_FAILED))
                    getMainSDKActivity().analyticsAppManager.setEventSyncAccountFailed(it.message.checkNull())
                    handleResultLogin(false, it)
                    getMainSDKActivity().userManager.logout()
                }
            }
        }

        // On success, quick device login records the play-now status as true;
        // handleResultRefreshUser and setDataRefreshUser later read it to send users with isSyn 0
        // to the sync account screen. The last user name is stored as empty.
        postLoginQuickDeviceVM.response.observe(this) {
            when (it.status) {
                Resource.LOADING -> {
                    setEnableButtonAction(false)
                    showLoading()
                }

                Resource.SUCCESS -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventLoginSuccess(getString(R.string.quick_device))
                    getMainSDKActivity().userManager.storeLoginPlayNowStatus(true)
                    getMainSDKActivity().userManager.storeUserNameLoginLast("")
                    handleResultLogin(true, it)
                }

                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_FAILED))
                    getMainSDKActivity().analyticsAppManager.setEventLoginFailed(
                        it.message.checkNull(), getString(R.string.quick_device)
                    )
                    handleResultLogin(false, it)
                }
            }
        }

        // Matches the quick device observer, except that it stores the play-now status as false
        // and tags analytics with the Facebook name.
        postLoginFacebookVM.response.observe(this) {
            when (it.status) {
                Resource.LOADING -> {
                    setEnableButtonAction(false)
                    showLoading()
                }

                Resource.SUCCESS -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventLoginSuccess(getString(R.string.facebook))
                    getMainSDKActivity().userManager.storeLoginPlayNowStatus(false)
                    getMainSDKActivity().userManager.storeUserNameLoginLast("")
                    handleResultLogin(true, it)
                }

                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_FAILED))
                    getMainSDKActivity().analyticsAppManager.setEventLoginFailed(it.message.checkNull(), getString(R.string.facebook))
                    handleResultLogin(false, it)
                }
            }
        }

        // Same shape as the Facebook observer, tagged with the Google name and likewise storing
        // play-now false.
        postLoginGoogleVM.response.observe(this) {
            when (it.status) {
                Resource.LOADING -> {
                    setEnableButtonAction(false)
                    showLoading()
                }

                Resource.SUCCESS -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventLoginSuccess(getString(R.string.google))
                    getMainSDKActivity().userManager.storeLoginPlayNowStatus(false)
                    getMainSDKActivity().userManager.storeUserNameLoginLast("")
                    handleResultLogin(true, it)
                }

                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_FAILED))
                    getMainSDKActivity().analyticsAppManager.setEventLoginFailed(it.message.checkNull(), getString(R.string.google))
                    handleResultLogin(false, it)
                }
            }
        }
    }


    /**
     * Handles a token refresh response. A non-null user is stored, then one of three paths is
     * chosen: the banner activity, the sync account screen, or login success (optionally behind a
     * popup). A null user or an error shows a toast and logs out.
     */
    private fun handleResultRefreshUser(resource: Resource<ServiceResponse<UserModel>>) {
        hideLoading()
        setEnableButtonAction(true)
        resource.getResponse(onSuccess = {
            if (it.data != null) {
                getMainSDKActivity().userManager.storeUser(it.data)
                val isLoginPlayNow = getMainSDKActivity().userManager.loginPlayNowStatus
                // For example, an empty dataWeb with a non-empty linkWeb gives true, and the
                // banner activity takes over with the REFRESH_USER type.
                showWebView = it.data.dataWeb.isNotEmpty() || it.data.linkWeb.isNotEmpty()
                if (showWebView) {
                    BannerSDKActivity.startBannerSDKActivityRefreshUser(
                        getMainSDKActivity(), "REFRESH_USER"
                    )
                } else {
                    // For example, a user stored after Play Now (status true) with isSyn 0 goes to
                    // the sync account screen. The same user with isSyn 1, or any social login
                    // user, continues to login success.
                    if (isLoginPlayNow && it.data.isSyn == 0) {
                        getMainSDKActivity().openScreen(key = "keyScreenSyncAccount")
                    } else {
                        if (SDKManager.isShowPopupRefreshUserSuccess) {
                            // The popup has no cancel button, and onLoginSuccess runs only from
                            // its callback. The ?. call skips both the popup and the success when
                            // the fragment has no activity.
                            activity?.showPopupMessage(handler, getString(R.string.notification),
                                getString(R.string.login_success), hideCancelButton = true, callback = {
                                    onLoginSuccess(it.data)
                                })
                        } else {
                            onLoginSuccess(it.data)
                        }
                    }
                }
            } else {
                toast(getString(R.string.there_was_an_error))
                getMainSDKActivity().userManager.logout()
            }
        }, onError = {
                toast(getString(R.string.there_was_an_error))
                getMainSDKActivity().userManager.logout()
            })

    }

    /**
     * isSuccess picks the branch. True unwraps the response, stores the user, and chooses the
     * banner or the success path. False only shows resource.message. Unlike the refresh handler
     * there is no sync account branch.
     */
    private fun handleResultLogin(isSuccess: Boolean, resource: Resource<ServiceResponse<UserModel>>) {
        hideLoading()
        setEnableButtonAction(true)
        if (isSuccess) {
            resource.getResponse(onSuccess = {
                getMainSDKActivity().userManager.storeUser(it.data)
                showWebView = it.data.dataWeb.isNotEmpty() || it.data.linkWeb.isNotEmpty()
                if (showWebView) {
                    // A non-empty dataWeb or linkWeb hands the flow to the banner activity with
                    // the LOGIN type, and onLoginSuccess is not called here.
                    BannerSDKActivity.startBannerSDKActivityLogin(getMainSDKActivity(),
                        "LOGIN")
                } else {
                    if (SDKManager.isShowPopupLoginSuccess) {
                        activity?.showPopupMessage(handler,
                            getString(R.string.notification),
                            getString(R.string.login_success),
                            hideCancelButton = true,
                            callback = { onLoginSuccess(it.data) })
                    } else {
                        onLoginSuccess(it.data)
                    }
                }

            }, onError = {
                    toast(getString(R.string.there_was_an_error))
                })
        } else {
            toast(resource.message.checkNull())
        }

    }

    /**
     * There are three exits. If the activity was opened to refresh a token for payment, or
     * otherwise for an event, only that result is set. Otherwise authCallback gets the user, a
     * welcome toast shows userName, and the activity finishes. Internal visibility lets other code
     * in the module call it.
     */
    internal fun onLoginSuccess(user: UserModel) {
        if (getMainSDKActivity().getIsRefreshUserPayment()) {
            getMainSDKActivity().setResultRefreshAccessTokenPayment()
        } else if (getMainSDKActivity().getIsRefreshUserEvent()) {
            getMainSDKActivity().setResultRefreshAccessTokenEvent()
        } else {
            SDKManager.authCallback?.onLoginSuccess(user)
            toast(getString(R.string.well_come) + " " + user.userName)
            getMainSDKActivity().finish()
        }
    }


    /**
     * Needs a stored Google account, a context, a config and a network connection. The request
     * carries the ID token and account id, signed by HashUtilsSDK together with the current time.
     * The URL joins domainApi and urlGGAccessToken with a slash.
     */
    private fun callAPILoginGoogle(isLoadConfig: Boolean = false) {
        loginGoogleResult?.let {
            val accessToken: String = it.idToken.checkNull()
            val id: String = it.id.checkNull()
            context?.run {
                val config = getMainSDKActivity().config
                if (config != null) {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        // Computed once so the pTime field and the verification hash use the same
                        // timestamp.
                        val currentTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                        val deviceId = this.getMyDeviceId()
                        val dataPost = DataLoginGooglePostAPI(
                            pAppVersionCode = SDKManager.versionCodeGame,
                            pAppBuildNumber = SDKManager.versionCodeGame,
                            pAppVersionName = SDKManager.versionNameGame,
                            pAppBundleId = SDKManager.packageNameGame,
                            pUrlAPI = "${config.domainApi}/${config.urlGGAccessToken}",
                            pAppKey = getString(R.string.APP_KEY),
                            pGoogleId = id,
                            pAccessToken = accessToken,
                            pDeviceId = deviceId,
                            pIPAddress = getLocalIpAddress(),
                            pDeviceOS = "android",
                            pTime = currentTime,
                            pVerificationCode = HashUtilsSDK.getHashCodeLoginGG(this, accessToken, id, currentTime),
                            cpCode = SessionManagerSDK.instance.sessionDataCPCode
                        )
                        postLoginGoogleVM.callAPI(dataPost)
                    } else {
                        toast(getString(R.string.not_connect_internet))
                    }
                    // Because let and run are inline, this return leaves callAPILoginGoogle itself
                    // and skips the missing-config handling below.
                    return
                }
                // Reached only when config is null, so this toast appears on the first try and
                // again on the retry.
                toast(getString(R.string.config_app_missing_data_error))
                // A button tap passes false and asks the activity for config with a type that
                // setConfigApp maps back to this method with true. If config is still missing on
                // that retry, the flow ends with an error toast instead of loading again.
                if (!isLoadConfig) {
                    getMainSDKActivity().getConfigApp("type-get-config-login-google")
                } else {
                    toast(getString(R.string.there_was_an_error))
                }
            }
        } ?: run {
            // Runs when no Google account is stored. The let block ends with context?.run, so a
            // null context also yields null and reaches this toast.
            toast(getString(R.string.login_google_failed))
        }
    }


    /**
     * Same flow as the Google call, using the Facebook access token and user id, the
     * urlFBAccessToken path and the Facebook hash. No toast is shown before the config reload.
     */
    private fun callAPILoginFacebook(isLoadConfig: Boolean = false) {
        loginFaceBookResult?.let {
            val accessToken: String = it.accessToken.token.checkNull()
            val id: String = it.accessToken.userId.checkNull()
            context?.run {
                val config = getMainSDKActivity().config
                if (config != null) {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        val currentTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                        val deviceId = this.getMyDeviceId()
                        val postData = DataLoginFacebookPostAPI(
                            pAppVersionCode = SDKManager.versionCodeGame,
                            pAppBuildNumber = SDKManager.versionCodeGame,
                            pAppVersionName = SDKManager.versionNameGame,
                            pAppBundleId = SDKManager.packageNameGame,
                            pUrlAPI = "${config.domainApi}/${config.urlFBAccessToken}",
                            pAppKey = getString(R.string.APP_KEY),
                            pFacebookId = id,
                            pAccessToken = accessToken,
                            pDeviceId = deviceId,
                            pIPAddress = getLocalIpAddress(),
                            pDeviceOS = "android",
                            pTime = currentTime,
                            pVerificationCode = HashUtilsSDK.getHashCodeLoginFB(this, accessToken, id, currentTime),
                            cpCode = SessionManagerSDK.instance.sessionDataCPCode
                        )
                        postLoginFacebookVM.callAPI(postData)
                    } else {
                        toast(getString(R.string.not_connect_internet))
                    }
                    return
                }

                if (!isLoadConfig) {
                    getMainSDKActivity().getConfigApp("type-get-config-login-facebook")
                } else {
                    toast(getString(R.string.there_was_an_error))
                }
            }
        } ?: run {
            toast(getString(R.string.login_facebook_failed))
        }
    }

    /**
     * Needs no provider result: the request is identified and signed by the device id and current
     * time alone. A missing config reloads once with the play-now type.
     */
    private fun callAPILoginQuickDevice(isLoadConfig: Boolean = false) {
        context?.let {
            val config = getMainSDKActivity().config
            if (config != null) {
                if (NetworkUtils.isNetworkConnected(it)) {
                    val currentTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                    val deviceId = it.getMyDeviceId()
                    val dataPost = DataLoginQuickDevicePostAPI(
                        pAppVersionCode = SDKManager.versionCodeGame,
                        pAppBuildNumber = SDKManager.versionCodeGame,
                        pAppVersionName = SDKManager.versionNameGame,
                        pAppBundleId = SDKManager.packageNameGame,
                        pUrlAPI = "${config.domainApi}/${config.urlLoginQuickDevice}",
                        pAppKey = getString(R.string.APP_KEY),
                        pDeviceId = deviceId,
                        pIPAddress = getLocalIpAddress(),
                        pDeviceOS = "android",
                        pTime = currentTime,
                        pVerificationCode = HashUtilsSDK.getHashCodeLoginQuickDevice(it, deviceId, currentTime),
                        cpCode = SessionManagerSDK.instance.sessionDataCPCode
                    )
                    postLoginQuickDeviceVM.callAPI(dataPost)
                } else {
                    toast(getString(R.string.not_connect_internet))
                }
                return
            }

            if (!isLoadConfig) {
                getMainSDKActivity().getConfigApp("type-get-config-login-play-now")
            } else {
                toast(getString(R.string.there_was_an_error))
            }
        }

    }

    /**
     * Sends only when a stored user exists and isLogged is true, reusing that user's access token
     * with payment_type fixed at "1". With no config, nothing is sent and no config load is
     * requested.
     */
    private fun callAPIRefreshUser() {
        context?.run {
            val user = getMainSDKActivity().userManager.user
            if (user != null && getMainSDKActivity().userManager.isLogged()) {
                val config = getMainSDKActivity().config
                if (config != null) {
                    val currentTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                    val deviceId = this.getMyDeviceId()
                    val postData = DataGetUserByAccessTokenPostAPI(
                        api_path = "${config.domainApi}/${config.urlGetUserToken}",
                        app_key = getString(R.string.APP_KEY),
                        accessToken = user.accessToken,
                        device_id = deviceId,
                        payment_type = "1",
                        ip = getLocalIpAddress(),
                        platform = "android",
                        data_time = currentTime,
                        hashCodeGetUser = HashUtilsSDK.getHashCodeGetUser(this,
                            user.accessToken,
                            currentTime),
                        cpcode = SessionManagerSDK.instance.sessionDataCPCode
                    )
                    postGetUserByAccessTokenVM.callAPI(postData)
                }
            }
        }

    }

    /**
     * Handles GET_DATA_LOGIN without a network call. It relies on whatever posted the event having
     * already stored the user.
     */
    private fun setDataLogin() {
        val user = getMainSDKActivity().userManager.user
        if (user == null) {
            toast(getString(R.string.there_was_an_error))
        } else {
            if (SDKManager.isShowPopupLoginSuccess) {
                activity?.showPopupMessage(handler, getString(R.string.notification),
                    getString(R.string.login_success), hideCancelButton = true, callback = {
                        onLoginSuccess(user)
                    })
            } else {
                onLoginSuccess(user)
            }
        }
    }

    /**
     * Handles GET_DATA_REFRESH_USER. It repeats the sync account and popup decisions of
     * handleResultRefreshUser on the stored user but skips the banner check, and a missing user
     * also logs out.
     */
    private fun setDataRefreshUser() {
        val user = getMainSDKActivity().userManager.user
        if (user == null) {
            toast(getString(R.string.there_was_an_error))
            getMainSDKActivity().userManager.logout()
        } else {
            val isLoginPlayNow = getMainSDKActivity().userManager.loginPlayNowStatus
            if (isLoginPlayNow && user.isSyn == 0) {
                getMainSDKActivity().openScreen(key = "keyScreenSyncAccount")
            } else {
                if (SDKManager.isShowPopupRefreshUserSuccess) {
                    activity?.showPopupMessage(handler, getString(R.string.notification),
                        getString(R.string.login_success), hideCancelButton = true, callback = {
                            onLoginSuccess(user)
                        })
                } else {
                    onLoginSuccess(user)
                }
            }
        }
    }

    /**
     * The host must forward activity results here. Every result goes to both the Facebook
     * CallbackManager and the Google handler, and the callbacks set in initLoginManager fire only
     * through this forwarding.
     */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loginFbGoogleManager.callbackManager.onActivityResult(requestCode, resultCode, data)
        loginFbGoogleManager.handleResultGoogle(requestCode, resultCode, data)
    }

    /**
     * Any exception from reaching the views, such as when a late callback arrives and binding is
     * not available, is logged and ignored instead of crashing.
     */
    private fun setEnableButtonAction(isEnable: Boolean) {
        try {
            binding.btnPlayNow.isEnabled = isEnable
            binding.btnLoginFacebook.isEnabled = isEnable
            binding.btnLoginGoogle.isEnabled = isEnable
            binding.btnAccount.isEnabled = isEnable
        } catch (e: Exception) {
            Log.d("LoginSDKFragment", e.message.checkNull())
        }
    }

    /**
     * A null config only re-enables the buttons. Otherwise the config is stored, the visibility
     * flags are applied, and typeGetConfig resumes the request that was waiting for the config.
     * The default empty type resumes nothing.
     */
    fun setConfigApp(config: ConfigModel?, typeGetConfig: String = "") {
        setEnableButtonAction(true)
        config?.let {
            getMainSDKActivity().userManager.storeConfig(it)
            binding.btnPlayNow?.run {
                // Only the exact string "0" hides a button; any other value, including empty,
                // shows it.
                binding.btnPlayNow.visibility = if (config.isShowQuickPlay == "0") View.GONE else View.VISIBLE
                binding.btnLoginFacebook.visibility = if (config.isShowLoginFB == "0") View.GONE else View.VISIBLE
                binding.btnLoginGoogle.visibility = if (config.isShowLoginGG == "0") View.GONE else View.VISIBLE
                // Hidden when either social button is hidden. For example, isShowLoginFB "0" with
                // isShowLoginGG "1" hides the padding but keeps the or row.
                binding.viewPaddingLoginSocial.visibility =
                    if (config.isShowLoginFB == "0" || config.isShowLoginGG == "0") {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                // Hidden only when both social buttons are hidden, so with a single social button
                // the or row still separates it from the other options.
                binding.clOr.visibility =
                    if (config.isShowLoginFB == "0" && config.isShowLoginGG == "0") {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }

            // Each type string matches one passed to getConfigApp. The retries run with
            // isLoadConfig true so a second missing config cannot start another load.
            when (typeGetConfig) {
                "type-get-config-login-google" -> {
                    callAPILoginGoogle(isLoadConfig = true)
                }

                "type-get-config-login-facebook" -> {
                    callAPILoginFacebook(isLoadConfig = true)
                }

                "type-get-config-login-play-now" -> {
                    callAPILoginQuickDevice(isLoadConfig = true)
                }

                "type-get-config-init" -> {
                    callAPIRefreshUser()
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnAccount -> {
                hideKeyboard()
                getMainSDKActivity().openScreen(key = "keyScreenLoginAccount")
            }

            // Does not disable the buttons itself. The LOADING status from postLoginQuickDeviceVM
            // does that once the request starts.
            R.id.btnPlayNow -> {
                hideKeyboard()
                getMainSDKActivity().analyticsAppManager.setEventClickPlayNow()
                callAPILoginQuickDevice()
            }

            // The buttons are disabled before the provider UI opens so a second tap cannot start
            // another sign-in; the callbacks in initLoginManager re-enable them.
            R.id.btnLoginFacebook -> {
                setEnableButtonAction(false)
                hideKeyboard()
                getMainSDKActivity().analyticsAppManager.setEventClickLoginFacebook()
                loginFbGoogleManager.handleLoginFb(activity = activity)
            }

            R.id.btnLoginGoogle -> {
                setEnableButtonAction(false)
                hideKeyboard()
                getMainSDKActivity().analyticsAppManager.setEventClickLoginGoogle()
                loginFbGoogleManager.handleLoginGoogle(activity = activity)
            }
        }
    }

    /**
     * Guarded because onStart runs on every return to the foreground, and EventBus throws when the
     * same subscriber registers twice. Registration lasts until onDestroy, so events also arrive
     * while the fragment is stopped.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Unregisters from EventBus, cancels the debug log job and clears pending popup callbacks
     * before the base class tears down, so none of them runs against a destroyed fragment.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        hideKeyboard()
        jobDebugLog?.cancel()
        handler.removeCallbacksAndMessages(null);
        super.onDestroy()
    }


}
