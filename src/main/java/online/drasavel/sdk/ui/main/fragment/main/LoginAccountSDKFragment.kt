/*
 * Drives an account-login screen: it checks username and password input, builds timestamped,
 * hashed payloads for a login request and for a refresh-by-access-token request, and turns each
 * result into stored user data, analytics events and a hand-off to the host activity. Two view
 * models expose responses that initAPI observes; each LOADING, SUCCESS or ERROR status toggles the
 * login button and loading indicator before handleResultLogin or handleResultRefreshUser picks a
 * banner activity, a sync-account screen, a confirmation popup or onLoginSuccess. Configuration
 * arrives through setConfigApp, whose type string selects which request follows. EventBus events
 * of two types re-enter the success path using the stored user, and a failure counter kept in
 * userManager turns on a captcha after five errors.
 */
package online.drasavel.sdk.ui.main.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.EventBusModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataGetUserByAccessTokenPostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.FragmentLoginAccountSdkBinding
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.main.activity.BannerSDKActivity
import online.drasavel.sdk.ui.view_model.user.PostGetUserByAccessTokenVM
import online.drasavel.sdk.ui.view_model.user.PostLoginVM
import online.drasavel.sdk.utils.AdjustUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.getHashKey
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.handleHideShowPassword
import online.drasavel.sdk.utils.showPopupMessage
import online.drasavel.sdk.utils.toast
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.internet.NetworkUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own click listener for four views; onClick dispatches on the view id.
 */
class LoginAccountSDKFragment : BaseFragmentSDK<FragmentLoginAccountSdkBinding>(),
    View.OnClickListener {

    /**
     * Collector of the combined debug flags, launched in a standalone CoroutineScope that is not
     * tied to the fragment lifecycle, so onDestroy cancels it through this reference.
     */
    private var jobDebugLog: Job? = null
    /**
     * Set only by the login error branch: true once the persisted failure count reaches 5. It
     * starts false for each new instance, so a count already at 5 still shows no captcha until the
     * next failed login here.
     */
    private var isNeedInputCaptcha = false
    /**
     * Recomputed on each successful login or refresh; true when the user has non-empty dataWeb or
     * linkWeb, which sends the flow to the banner activity instead of finishing directly.
     */
    private var showWebView = false

    /**
     * Koin view-model delegates, resolved lazily on first access inside initAPI.
     */
    private val postLoginVM: PostLoginVM by viewModel()
    private val postGetUserByAccessTokenVM: PostGetUserByAccessTokenVM by viewModel()

    /**
     * Main-thread handler passed to every showPopupMessage call; onDestroy removes all its pending
     * callbacks and messages.
     */
    private var handler = Handler(Looper.getMainLooper())

    companion object {
        fun newInstance() = LoginAccountSDKFragment().apply { arguments = Bundle() }
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentLoginAccountSdkBinding
        get() = FragmentLoginAccountSdkBinding::inflate

    /**
     * Runs on the main thread and is delivered only while registered, between onStart and
     * onDestroy; any other typeEvent is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusModel) {
        when (event.typeEvent) {
            "GET_DATA_LOGIN" -> setDataLogin()
            "GET_DATA_REFRESH_USER" -> setDataRefreshUser()
            else -> {}
        }
    }

    /**
     * Order matters: init disables the login button unless config is already known, and the
     * response observers are attached before any request is issued. With config present,
     * setConfigApp stores it and, because of the init type, starts the access-token refresh.
     */
    override fun initValue(view: View, savedInstanceState: Bundle?) {
        init()
        initEventClick()
        initAPI()
        getMainSDKActivity().config?.let {
            setConfigApp(it, "type-get-config-init")
        }
        getMainSDKActivity().baseContext.getHashKey()
    }

    private fun initEventClick() {
        binding.btnBackLogin.setOnClickListener(this)
        binding.btnLogin.setOnClickListener(this)
        binding.tvForgotPassword.setOnClickListener(this)
        binding.btnRegister.setOnClickListener(this)
    }

    private fun init() {
        // The button stays disabled until a config exists; setConfigApp enables it again.
        setEnableButtonAction(getMainSDKActivity().config != null)

        getMainSDKActivity().analyticsAppManager.setEventShowLoginWithKulAccount()

        // isNeedInputCaptcha is still false here, so this hides the captcha view.
        resetCaptcha()

        // Pre-fills the username saved after the last successful login.
        binding.etUserName.setText(getMainSDKActivity().userManager.userNameLoginLast)

        // The password visibility toggle needs a context and is skipped while the fragment is
        // detached.
        context?.let { context ->
            handleHideShowPassword(
                context,
                binding.elPassword,
                binding.etPassword,
            )
        }

        // bat Debug
        val debugLeft = MutableStateFlow(false)
        // Each flag stays true for 3 seconds after a long press on its button.
        val debugRight = MutableStateFlow(false)

        // Returning true consumes the long press, so the ordinary onClick for this button does not
        // also fire.
        binding.btnRegister.setOnLongClickListener {
            debugLeft.value = true

            // Every long press schedules its own reset. For presses at 0 s and 2 s, the first
            // reset clears the flag at 3 s, not at 5 s.
            CoroutineScope(Dispatchers.Main).launch {
                delay(3000)
                debugLeft.value = false
            }

            true
        }

        binding.btnLogin.setOnLongClickListener {
            debugRight.value = true

            CoroutineScope(Dispatchers.Main).launch {
                delay(3000)
                debugRight.value = false
            }

            true
        }

        // Both buttons long-pressed together enable the debug mode
        jobDebugLog = CoroutineScope(Dispatchers.Main).launch {
            // combine emits whenever either flag changes, so the toast appears each time both are
            // true, for example a long press on Register followed by one on Login within 3
            // seconds.
            combine(debugRight, debugLeft) { right, left -> right && left }.collect { isDebug ->
                if (isDebug) {
                    toast("Debug mode")
                }
            }
        }
    }

    /**
     * Both observers are bound to the fragment's lifecycle, so responses are delivered only while
     * it is active.
     */
    private fun initAPI() {
        // API login
        postLoginVM.response.observe(this) {
            when (it.status) {
                // loading
                Resource.LOADING -> {
                    // The button is disabled while a request is in flight so repeated taps cannot
                    // queue another login.
                    setEnableButtonAction(false)

                    showLoading()
                }

                // success
                Resource.SUCCESS -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventLoginSuccess(getString(R.string.account3))
                    // Saved here, before the result is handled; init reads it back as the
                    // pre-filled username.
                    getMainSDKActivity().userManager.storeUserNameLoginLast(binding.etUserName.text.toString())
                    it.getResponse(
                        {
                            return@getResponse null
                        },
                        {
                            return@getResponse null
                        }
                    )
                    // Passes the same resource on, where getResponse runs with real success and
                    // error handlers.
                    handleResultLogin(true, it)
                }

                // error
                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_FAILED))
                    getMainSDKActivity().analyticsAppManager.setEventLoginFailed(
                        it.message.checkNull(),
                        getString(R.string.account3)
                    )
                    // The count persists in userManager, so it grows across fragment instances;
                    // this file only increments it. Example: stored 4, one more failure gives 5,
                    // which meets the threshold and shows the captcha.
                    var loginFailStatus = getMainSDKActivity().userManager.loginFailStatus
                    loginFailStatus++
                    getMainSDKActivity().userManager.storeLoginFailStatus(loginFailStatus)
                    if (loginFailStatus >= 5) {
                        isNeedInputCaptcha = true
                        // With the flag now true, this generates a fresh code and makes the
                        // captcha visible.
                        resetCaptcha()
                    } else {
                        isNeedInputCaptcha = false
                    }

                    // The failure path hides loading, re-enables the button and toasts the server
                    // message.
                    handleResultLogin(false, it)
                }
            }
        }

        // API refresh user
        postGetUserByAccessTokenVM.response.observe(this) {
            when (it.status) {
                // loading
                Resource.LOADING -> {
                    setEnableButtonAction(false)

                    showLoading()
                }

                // success
                Resource.SUCCESS -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventSyncAccountSuccess()
                    handleResultRefreshUser(it)
                }

                // error
                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_FAILED))
                    getMainSDKActivity().analyticsAppManager.setEventSyncAccountFailed(it.message.checkNull())
                    // Reuses the login failure path only for its UI effects: hide loading,
                    // re-enable the button, toast the message.
                    handleResultLogin(false, it)

                    // Xoa data neu get user that bai
                    getMainSDKActivity().userManager.logout()
                }
            }
        }
    }

    /**
     * Decision order: a null user gives an error toast and logout; web content launches the banner
     * activity; a play-now login with isSyn 0 opens the sync-account screen; otherwise a popup or
     * onLoginSuccess follows.
     */
    private fun handleResultRefreshUser(resource: Resource<ServiceResponse<UserModel>>) {
        // Loading and the button are reset before any branch, including the error branches.
        hideLoading()

        setEnableButtonAction(true)

        resource.getResponse(
            onSuccess = { serviceResponse ->
                val userModel = serviceResponse.data
                if (userModel != null) {
                    // Stored before branching, so later screens and setDataRefreshUser read this
                    // user from userManager.
                    getMainSDKActivity().userManager.storeUser(userModel)

                    val loginPlayNowStatus = getMainSDKActivity().userManager.loginPlayNowStatus
                    // Both dataWeb and linkWeb must be non-null, or !! throws. The ||
                    // short-circuits, so linkWeb is read only when dataWeb is empty: dataWeb ""
                    // with linkWeb "x" gives true.
                    showWebView =
                        serviceResponse.data?.dataWeb!!.isNotEmpty() || serviceResponse.data?.linkWeb!!.isNotEmpty()

                    if (showWebView)
                        // No completion call happens in this branch; onLoginSuccess is not invoked
                        // here.
                        BannerSDKActivity.startBannerSDKActivityRefreshUser(
                            getMainSDKActivity(),
                            "REFRESH_USER"
                        )
                    else {
                        // A play-now login whose account has isSyn 0 goes to the sync-account
                        // screen instead of completing.
                        if (loginPlayNowStatus && userModel.isSyn == 0) {
                            getMainSDKActivity().openScreen("keyScreenSyncAccount")
                        } else {
                            // With the popup flag set, onLoginSuccess runs only from the popup's
                            // callback. If the fragment has no activity, nothing further happens.
                            if (SDKManager.isShowPopupRefreshUserSuccess) {
                                activity?.let { activity ->
                                    activity.showPopupMessage(
                                        handler,
                                        getString(R.string.notification),
                                        getString(R.string.login_success),
                                        hideCancelButton = true,
                                        callback = {
                                            onLoginSuccess(serviceResponse.data!!)
                                        }
                                    )
                                }
                            } else {
                                onLoginSuccess(serviceResponse.data!!)
                            }
                        }
                    }
                } else {
                    toast(getString(R.string.there_was_an_error))
                    getMainSDKActivity().userManager.logout()
                }

                return@getResponse null
            },
            onError = {
                toast(getString(R.string.there_was_an_error))
                getMainSDKActivity().userManager.logout()
                return@getResponse null
            }
        )
    }

    /**
     * Loading and the button are reset for both outcomes before isSuccess is examined.
     */
    private fun handleResultLogin(isSuccess: Boolean, resource: Resource<ServiceResponse<UserModel>>) {
        hideLoading()
        setEnableButtonAction(true)

        if (isSuccess) {
            // Unlike the refresh path, this one does not check data for null; storeUser's !!
            // requires it to be present.
            resource.getResponse(
                onSuccess = { serviceResponse ->
                    getMainSDKActivity().userManager.storeUser(serviceResponse.data!!)

                    showWebView =
                        serviceResponse.data?.dataWeb!!.isNotEmpty() || serviceResponse.data?.linkWeb!!.isNotEmpty()

                    if (showWebView)
                        BannerSDKActivity.startBannerSDKActivityLogin(
                            getMainSDKActivity(),
                            "LOGIN"
                        )
                    else {
                        // Same popup choice as the refresh path, but governed by
                        // isShowPopupLoginSuccess.
                        if (SDKManager.isShowPopupLoginSuccess) {
                            activity?.let { activity ->
                                activity.showPopupMessage(
                                    handler,
                                    getString(R.string.notification),
                                    getString(R.string.login_success),
                                    hideCancelButton = true,
                                    callback = {
                                        onLoginSuccess(serviceResponse.data!!)
                                    }
                                )
                            }
                        } else onLoginSuccess(serviceResponse.data!!)
                    }

                    return@getResponse null
                },
                onError = {
                    toast(getString(R.string.there_was_an_error))
                    return@getResponse null
                }
            )
        } else {
            // checkNull supplies the text when the resource carries no message.
            toast(resource.message.checkNull())
        }
    }

    /**
     * Three exits in priority order: payment refresh, then event refresh, otherwise the auth
     * callback, a welcome toast and finishing the activity. Only the last exit notifies
     * authCallback.
     */
    fun onLoginSuccess(userModel: UserModel) {
        if (getMainSDKActivity().getIsRefreshUserPayment()) {
            getMainSDKActivity().setResultRefreshAccessTokenPayment()
        } else if (getMainSDKActivity().getIsRefreshUserEvent()) {
            getMainSDKActivity().setResultRefreshAccessTokenEvent()
        } else {
            SDKManager.authCallback?.onLoginSuccess(userModel)

            toast(getString(R.string.well_come) + " ${userModel?.userName}")

            getMainSDKActivity().finish()
        }
    }

    /**
     * isLoadConfigError marks a retry after a config fetch. Without config, the first attempt asks
     * the activity for config with the login type, and setConfigApp calls back here with true. A
     * second miss toasts an error instead of fetching again, so one click triggers at most one
     * fetch.
     */
    private fun callAPILoginAccount(isLoadConfigError: Boolean = false) {
        context?.let { context ->
            getMainSDKActivity().config?.let { config ->
                if (NetworkUtils.isNetworkConnected(context)) {
                    var isValid = true

                    // The captcha is checked only after five failures; a wrong entry blocks the
                    // request and draws a new code.
                    if (isNeedInputCaptcha && !binding.capcharView.checkCapchar()) {
                        isValid = false

                        toast(getString(R.string.capcha_fail))

                        binding.capcharView.generateCode()
                    }

                    if (isValid) {
                        // The same tokenTime feeds both the payload's time field and the login
                        // hash, so they always match.
                        val tokenTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                        // Only this MD5 digest of the password is placed in the payload and hash
                        // input.
                        val tokenMd5 = HashUtilsSDK.hashCodeMD5(binding.etPassword.text.toString()).checkNull()

                        // versionCodeGame fills the first two positional fields; the API path is
                        // domainApi, a slash, then urlLogin.
                        val data = DataLoginPostAPI(
                            SDKManager.versionCodeGame,
                            SDKManager.versionCodeGame,
                            SDKManager.versionNameGame,
                            SDKManager.packageNameGame,
                            "${config.domainApi}/${config.urlLogin}",
                            getString(R.string.APP_KEY),
                            context.getMyDeviceId(),
                            binding.etUserName.text.toString().checkNull(),
                            tokenMd5,
                            getLocalIpAddress(),
                            "android",
                            tokenTime,
                            HashUtilsSDK.getHashCodeLogin(
                                context,
                                binding.etUserName.text.toString(),
                                tokenMd5,
                                tokenTime,
                            ),
                            sessionDataCPCode = SessionManagerSDK.instance.sessionDataCPCode
                        )

                        // The view model reports LOADING, then SUCCESS or ERROR, through the
                        // observer registered in initAPI.
                        postLoginVM.callAPI(data)
                    }
                } else toast(
                    getString(R.string.not_connect_internet)
                )
            } ?: run {
                if (!isLoadConfigError) {
                    getMainSDKActivity().getConfigApp("type-get-config-login-sdk")
                } else {
                    toast(getString(R.string.there_was_an_error))
                }
            }
        }
    }

    /**
     * Does nothing if there is no context, no stored user, the user is not logged in, or no
     * config.
     */
    private fun callAPIRefreshUser() {
        context?.let { context ->
            getMainSDKActivity().userManager.user?.let { userModel ->
                if (getMainSDKActivity().userManager.isLogged()) {
                    getMainSDKActivity().config?.let { config ->
                        val tokenTime = DateTimeUtilsSDK.formatTimeToNumber(Date())

                        // The first four arguments keep their defaults
                        val data = DataGetUserByAccessTokenPostAPI(
                            api_path = "${config.domainApi}/${config.urlGetUserToken}",
                            app_key = getString(R.string.APP_KEY),
                            accessToken = userModel.accessToken,
                            device_id = context.getMyDeviceId(),
                            payment_type = "1",
                            ip = getLocalIpAddress(),
                            platform = "android",
                            data_time = tokenTime,
                            hashCodeGetUser = HashUtilsSDK.getHashCodeGetUser(context, userModel.accessToken, tokenTime),
                            cpcode = SessionManagerSDK.instance.sessionDataCPCode
                        )

                        // Its result reaches the refresh observer in initAPI, which calls
                        // handleResultRefreshUser on success.
                        postGetUserByAccessTokenVM.callAPI(data)
                    }
                }
            }
        }
    }

    /**
     * Handles GET_DATA_LOGIN using the user already stored; a missing user only shows an error
     * toast.
     */
    private fun setDataLogin() {
        getMainSDKActivity().userManager.user?.let {
            if (SDKManager.isShowPopupLoginSuccess) {
                activity?.let { activity ->
                    activity.showPopupMessage(
                        handler,
                        getString(R.string.notification),
                        getString(R.string.login_success),
                        hideCancelButton = true,
                        callback = {
                            onLoginSuccess(it)
                        }
                    )
                }
            } else onLoginSuccess(it)
        } ?: run {
            toast(getString(R.string.there_was_an_error))
        }
    }

    /**
     * Mirrors the non-web branch of handleResultRefreshUser using the stored user; a missing user
     * also triggers logout.
     */
    private fun setDataRefreshUser() {
        getMainSDKActivity().userManager.user?.let {
            val loginPlayNowStatus = getMainSDKActivity().userManager.loginPlayNowStatus
            if (loginPlayNowStatus && it.isSyn == 0) {
                getMainSDKActivity().openScreen("keyScreenSyncAccount")
            } else {
                if (SDKManager.isShowPopupRefreshUserSuccess) {
                    activity?.let { activity ->
                        activity.showPopupMessage(
                            handler,
                            getString(R.string.notification),
                            getString(R.string.login_success),
                            hideCancelButton = true,
                            callback = {
                                onLoginSuccess(it)
                            }
                        )
                    }
                } else onLoginSuccess(it)
            }
        } ?: run {
            toast(getString(R.string.there_was_an_error))
            getMainSDKActivity().userManager.logout()
        }
    }

    /**
     * Showing the captcha always generates a new code first, so a stale code is never displayed.
     */
    private fun resetCaptcha() {
        if (isNeedInputCaptcha) {
            binding.capcharView.generateCode()
            binding.capcharView.visibility = View.VISIBLE
        } else {
            binding.capcharView.visibility = View.GONE
        }
    }

    /**
     * Checks run in order: empty username, empty password, username under 6, password under 6. The
     * first failure shows its message and returns false. Example: username "abcdef" with empty
     * password fails the second check, while the username label was already hidden. Exactly 6
     * characters passes.
     */
    private fun validate(): Boolean {
        if (TextUtils.isEmpty(binding.etUserName.text)) {
            binding.tvUserNameFail.text = getString(R.string.please_enter_your_account_name)
            binding.tvUserNameFail.visibility = View.VISIBLE
            return false
        } else {
            binding.tvUserNameFail.visibility = View.INVISIBLE
        }

        if (TextUtils.isEmpty(binding.etPassword.text)) {
            binding.tvPasswordFail.visibility = View.VISIBLE
            binding.tvPasswordFail.text = getString(R.string.please_enter_password)
            return false
        } else {
            binding.tvPasswordFail.visibility = View.INVISIBLE
        }

        if ((binding.etUserName.text?.length ?: 0) < 6) {
            binding.tvUserNameFail.text =
                getString(R.string.account_name_must_be_more_than_6_characters)
            binding.tvUserNameFail.visibility = View.VISIBLE
            return false
        } else {
            binding.tvUserNameFail.visibility = View.INVISIBLE
        }

        if ((binding.etPassword.text?.length ?: 0) < 6) {
            binding.tvPasswordFail.visibility = View.VISIBLE
            binding.tvPasswordFail.text =
                getString(R.string.password_must_be_more_than_6_characters)
            return false
        } else {
            binding.tvPasswordFail.visibility = View.INVISIBLE
        }

        return true
    }

    /**
     * Any exception from reaching the button is logged under this tag and swallowed, so observer
     * callbacks can call this without a guard.
     */
    private fun setEnableButtonAction(isEnable: Boolean) {
        try {
            binding.btnLogin.isEnabled = isEnable
        } catch (e: Exception) {
            Log.d("LoginAccountSDKFragment", e.message.checkNull())
        }
    }

    /**
     * A null config only re-enables the button. Otherwise it is stored, and the type picks the
     * follow-up: the init type refreshes the user, the login type retries login with
     * isLoadConfigError true, and the empty default stores only.
     */
    fun setConfigApp(
        config: ConfigModel?,
        typeGetConfig: String = ""
    ) {
        setEnableButtonAction(true)

        config?.let {
            getMainSDKActivity().userManager.storeConfig(config)

            if (typeGetConfig == "type-get-config-init") {
                callAPIRefreshUser()
            } else if (typeGetConfig == "type-get-config-login-sdk") {
                callAPILoginAccount(true)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The trailing comma still leaves a single id in this branch.
            R.id.btnBackLogin,
                -> {
                getMainSDKActivity().closeScreen()
            }

            R.id.tvForgotPassword -> {
                hideKeyboard()
                getMainSDKActivity().openScreen("keyScreenForgotPassword")
            }

            R.id.btnRegister -> {
                hideKeyboard()
                getMainSDKActivity().analyticsAppManager.setEventClickRegister()
                getMainSDKActivity().openScreen("keyScreenRegister")
            }

            R.id.btnLogin -> {
                if (validate()) {
                    hideKeyboard()
                    getMainSDKActivity().analyticsAppManager.setEventClickLoginAccount()
                    callAPILoginAccount()
                }
            }
        }
    }

    /**
     * Registration is guarded because onStart runs on every restart, while onDestroy unregisters
     * only once.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        hideKeyboard()
        // Stops the debug collector; the 3-second reset coroutines are separate and are not
        // referenced here.
        jobDebugLog?.cancel()
        // Drops popup callbacks still queued on the handler, so none runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
