/*
 * Runs the account registration screen. It checks the form, builds a signed register request and
 * sends it through PostRegisterVM, whose LiveData response controls the loading state and the
 * result handling. If the activity has no config yet, the first attempt asks the activity for one
 * with "type-get-config-register". setConfigApp, when given a non-null config with that same type,
 * retries once with isLoadConfig true. After a successful result, the returned user is stored, and
 * the fragment either opens a banner activity or finishes through onRegisterSuccess. A
 * "GET_DATA_REGISTER" EventBus event can run the same finish step later, using the stored user.
 */
package online.drasavel.sdk.ui.main.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Date
import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.EventBusModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataRegisterPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.FragmentRegisterSdkBinding
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.main.activity.BannerSDKActivity
import online.drasavel.sdk.ui.view_model.user.PostRegisterVM
import online.drasavel.sdk.utils.AdjustUtilsSDK
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.convertToRequestBody
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.handleHideShowPassword
import online.drasavel.sdk.utils.internet.NetworkUtils
import online.drasavel.sdk.utils.showPopupMessage
import online.drasavel.sdk.utils.toast
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The Register button is disabled while a request is in flight. It is enabled again by the
 * observer, by the no-network branch, or by setConfigApp.
 */
@Suppress("DEPRECATION")
class RegisterSDKFragment : BaseFragmentSDK<FragmentRegisterSdkBinding>(), View.OnClickListener {

    /**
     * Gives the generated view-binding inflate function for this fragment's layout.
     */
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentRegisterSdkBinding
        get() = FragmentRegisterSdkBinding::inflate

    /**
     * Written only in handleResultRegister: true when the returned user has non-empty dataWeb or
     * linkWeb, and read straight after to choose the banner path.
     */
    private var showWebView = false

    /**
     * Resolved through Koin; initAPI observes its response LiveData.
     */
    private val postRegisterVM: PostRegisterVM by viewModel()
    /**
     * A main-looper handler passed to the popups; onDestroy clears its pending callbacks and
     * messages.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Delivered on the main thread while the fragment is registered, from onStart to onDestroy.
     * Only "GET_DATA_REGISTER" is handled; any other typeEvent is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusModel) {
        when (event.typeEvent) {
            "GET_DATA_REGISTER" -> {
                setDataRegister()
            }
        }
    }

    /**
     * Finishes registration from the user already held by userManager rather than from a network
     * response. This lets the banner path complete later. If the popup flag is set,
     * onRegisterSuccess runs only after the popup's button callback. A null user gives an error
     * toast.
     */
    private fun setDataRegister() {
        getMainSDKActivity().userManager.user?.let { user ->
            if (SDKManager.isShowPopupRegisterSuccess) {
                activity?.let {
                    it.showPopupMessage(
                        handler = handler,
                        title = getString(R.string.notification),
                        message = getString(R.string.register_success2),
                        hideCancelButton = true
                    ) {
                        onRegisterSuccess(user)
                    }
                }
            } else {
                onRegisterSuccess(user)
            }
        } ?: run {
            toast(getString(R.string.there_was_an_error))
        }
    }

    /**
     * The click listeners and the observer are set before the config is applied. Passing
     * "type-get-config-init" makes setConfigApp only enable the button, because its retry needs
     * the register type.
     */
    override fun initValue(
        view: View,
        savedInstanceState: Bundle?
    ) {
        init()
        initEventClick()
        initAPI()
        getMainSDKActivity().config?.let {
            binding.inputCustomView.setData(
                inputRegister = it.inputRegister,
                childFragmentManager = childFragmentManager
            )
            this.setConfigApp(
                configModel = it,
                typeGetConfig = "type-get-config-init"
            )
        }
    }

    /**
     * Each password field gets its own show/hide toggle; with no context, neither toggle is set
     * up.
     */
    private fun init() {
        context?.let {
            handleHideShowPassword(
                context = it,
                tl = binding.tlPasswordRegister,
                edt = binding.edtPasswordRegister
            )
        }
        context?.let {
            handleHideShowPassword(
                context = it,
                tl = binding.tlConfirmPasswordRegister,
                edt = binding.edtConfirmPasswordRegister
            )
        }
    }

    /**
     * Always enables the button first. Example: a null config with type "type-get-config-register"
     * only enables the button, while a non-null one calls callAPIRegister(true). With true, a
     * config that is still null gives an error toast instead of another fetch, so the two never
     * loop.
     */
    fun setConfigApp(
        configModel: ConfigModel?,
        typeGetConfig: String = ""
    ) {
        this.setEnableButtonAction(true)
        if (configModel != null && typeGetConfig == "type-get-config-register") {
            this.callAPIRegister(true)
        }
    }

    private fun initEventClick() {
        binding.btnBackRegister.setOnClickListener(this)
        binding.btnRegister.setOnClickListener(this)
    }

    /**
     * Bound to the fragment's own lifecycle. LOADING disables the button and shows the loader;
     * SUCCESS and ERROR both reach handleResultRegister, which hides the loader and enables the
     * button again.
     */
    private fun initAPI() {
        postRegisterVM.response.observe(this) {
            when (it.status) {
                // Loading
                Resource.LOADING -> {
                    setEnableButtonAction(false)
                    showLoading()
                }

                // Success
                Resource.SUCCESS -> {
                    it.getResponse({ hideLoading() }, {})
                    // The success event and analytics are recorded before handleResultRegister
                    // reads the response body, so they are logged even if getResponse then takes
                    // its onError branch.
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_REGISTER_SUCCESS))
                    getMainSDKActivity().analyticsAppManager.setEventRegisterSuccess()
                    this@RegisterSDKFragment.handleResultRegister(true, it)
                }

                // Error
                Resource.ERROR -> {
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_REGISTER_FAILED))
                    // The failure message goes to analytics and to the toast in
                    // handleResultRegister.
                    getMainSDKActivity().analyticsAppManager.setEventRegisterFailed(it.message.checkNull())
                    this.handleResultRegister(false, it)
                }
            }
        }
    }

    /**
     * isSuccess false toasts the resource message. On success, getResponse either gives the data
     * or, through onError, a generic error toast.
     */
    private fun handleResultRegister(isSuccess: Boolean, resource: Resource<ServiceResponse<UserModel>>) {
        this.hideLoading()
        this.setEnableButtonAction(true)
        if (isSuccess) {
            // Example: dataWeb "" and a linkWeb with 12 characters gives showWebView true. The
            // banner activity is then started with "REGISTER", and onRegisterSuccess is not called
            // here. The user was already stored, so setDataRegister can finish the step when a
            // GET_DATA_REGISTER event arrives.
            resource.getResponse(
                onSuccess = { response ->
                    getMainSDKActivity().userManager.storeUser(response.data)
                    showWebView = (response.data.dataWeb.length > 0) || (response.data.linkWeb.length > 0)
                    if (showWebView) {
                        BannerSDKActivity.startBannerSDKActivityRegister(
                            getMainSDKActivity(),
                            "REGISTER"
                        )
                        toast(getString(R.string.register_success))
                    } else {
                        if (SDKManager.isShowPopupRegisterSuccess) {
                            activity?.let {
                                it.showPopupMessage(
                                    handler = handler,
                                    title = getString(R.string.notification),
                                    message = getString(R.string.register_success2),
                                    hideCancelButton = true
                                ) {
                                    this@RegisterSDKFragment.onRegisterSuccess(response.data)
                                }
                            }
                        } else {
                            onRegisterSuccess(response.data)
                        }
                    }

                },
                onError = {
                    toast(getString(R.string.there_was_an_error))
                }
            )
        } else {
            toast(resource.message.checkNull())
        }
    }

    /**
     * Checks in order: payment refresh first, then event refresh. Only when neither applies does
     * it notify authCallback (skipped if null), show the welcome toast and finish the activity.
     */
    private fun onRegisterSuccess(user: UserModel) {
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
     * The elvis branch runs only when config is null, because the let block returns Unit
     * otherwise. With no context, nothing runs.
     */
    private fun callAPIRegister(isLoadConfig: Boolean = false) {
        context?.let { c ->
            (getMainSDKActivity().config?.let { configModel ->
                if (NetworkUtils.isNetworkConnected(c)) {
                    // The same time value goes into both the sign and the request's time field.
                    val time = DateTimeUtilsSDK.formatTimeToNumber(Date())
                    val username =
                        binding.etUserNameRegister.text.toString().trim()
                    val password =
                        binding.edtPasswordRegister.text.toString().trim()
                    // The trimmed password is MD5-hashed, and only the hash is sent and signed.
                    val hashPassword = HashUtilsSDK.hashCodeMD5(password).checkNull()
                    // Each custom input value is converted to a request body, and its key is kept.
                    val mapData =
                        binding.inputCustomView.getInputData()
                            .mapValues { it.value.convertToRequestBody() }
                    val hashCodeRegister = HashUtilsSDK.getHashCodeRegister(
                        c,
                        username,
                        hashPassword,
                        time
                    )

                    // versionCode and versionBuild both carry versionCodeGame. The url is
                    // domainApi and urlRegister joined with one slash.
                    val data = DataRegisterPostAPI(
                        versionCode = SDKManager.versionCodeGame,
                        versionBuild = SDKManager.versionCodeGame,
                        versionName = SDKManager.versionNameGame,
                        packageName = SDKManager.packageNameGame,
                        url = configModel.domainApi + "/" + configModel.urlRegister,
                        appKey = getString(R.string.APP_KEY),
                        deviceID = c.getMyDeviceId(),
                        userName = username,
                        password = hashPassword,
                        input = mapData,
                        clientIP = getLocalIpAddress(),
                        clientOS = "android",
                        time = time,
                        sign = hashCodeRegister,
                        cPCode = SessionManagerSDK.instance.sessionDataCPCode,
                    )

                    postRegisterVM.callAPI(data)
                } else {
                    // The button was disabled in onClick, so it is enabled again before returning
                    // without a request.
                    setEnableButtonAction(true)
                    toast(getString(R.string.not_connect_internet))
                    return
                }
            }) ?: kotlin.run {
                // A first attempt asks the activity to load the config, which is expected to come
                // back through setConfigApp; a retry that still finds no config shows an error.
                if (isLoadConfig.not()) {
                    getMainSDKActivity().getConfigApp("type-get-config-register")
                } else toast(getString(R.string.there_was_an_error))
            }
        }
    }

    /**
     * Any exception from binding access is swallowed, so callers can call this whatever the view
     * state.
     */
    private fun setEnableButtonAction(isEnable: Boolean) {
        try {
            binding.btnRegister.isEnabled = isEnable
        } catch (_: Exception) {
        }
    }

    /**
     * Checks in a fixed order: empty username, empty password, empty confirmation, username
     * length, password length, mismatch, and then the custom inputs. The first failure shows its
     * hint, toasts and returns false, and each passed step hides its hint. Example: username "abc"
     * with matching passwords "secret1" fails at 3 < 6. A length of exactly 6 passes. The mismatch
     * check compares untrimmed text.
     */
    private fun validate(): Boolean {
        if (TextUtils.isEmpty(binding.etUserNameRegister.text)) {
            binding.tvUserNameRegisterHint.visibility = View.VISIBLE
            binding.tvUserNameRegisterHint.text =
                getString(R.string.please_enter_your_account_name)
            toast(getString(R.string.please_enter_your_account_name))
            return false
        } else {
            binding.tvUserNameRegisterHint.visibility = View.INVISIBLE
            if (TextUtils.isEmpty(binding.edtPasswordRegister.text)) {
                binding.tvPasswordRegisterHint.visibility = View.VISIBLE
                binding.tvPasswordRegisterHint.text = getString(R.string.please_enter_password)
                toast(getString(R.string.please_enter_password))
                return false
            } else {
                binding.tvPasswordRegisterHint.visibility = View.INVISIBLE
                if (TextUtils.isEmpty(binding.edtConfirmPasswordRegister.text)) {
                    binding.tvConfirmPasswordRegisterHint.visibility = View.VISIBLE
                    binding.tvConfirmPasswordRegisterHint.text = getString(R.string.please_enter_confirm_password)
                    toast(getString(R.string.please_enter_confirm_password))
                    return false
                } else {
                    binding.tvConfirmPasswordRegisterHint.visibility = View.INVISIBLE
                    if (binding.etUserNameRegister.length() < 6) {
                        binding.tvUserNameRegisterHint.visibility = View.VISIBLE
                        binding.tvUserNameRegisterHint.text = getString(R.string.account_name_must_be_more_than_6_characters)
                        toast(getString(R.string.account_name_must_be_more_than_6_characters))
                        return false
                    } else {
                        binding.tvUserNameRegisterHint.visibility = View.INVISIBLE
                        if (binding.edtPasswordRegister.length() < 6) {
                            binding.tvPasswordRegisterHint.visibility = View.VISIBLE
                            binding.tvPasswordRegisterHint.text = getString(R.string.password_must_be_more_than_6_characters)
                            toast(getString(R.string.password_must_be_more_than_6_characters))
                            return false
                        } else {
                            binding.tvPasswordRegisterHint.visibility = View.INVISIBLE
                            if (binding.edtPasswordRegister.text.toString() != binding.edtConfirmPasswordRegister.text.toString()) {
                                binding.tvConfirmPasswordRegisterHint.visibility = View.VISIBLE
                                binding.tvConfirmPasswordRegisterHint.text = getString(R.string.the_confirmation_password_is_incorrect)
                                toast(getString(R.string.the_confirmation_password_is_incorrect))
                                return false
                            } else { // Success
                                binding.tvConfirmPasswordRegisterHint.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        }

        return binding.inputCustomView.validateInput()
    }

    /**
     * Register validates, disables the button, hides the keyboard and logs the click. It then
     * calls callAPIRegister with isLoadConfig false, so a missing config is fetched once.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnBackRegister -> {
                getMainSDKActivity().closeScreen()
            }

            R.id.btnRegister -> {
                if (this.validate()) {
                    setEnableButtonAction(false)
                    hideKeyboard()
                    getMainSDKActivity().analyticsAppManager.setEventClickRegister()
                    this.callAPIRegister()
                }
            }
        }
    }

    /**
     * The isRegistered guard stops a second registration when onStart runs again. Unregistering
     * happens only in onDestroy, so events still arrive while the fragment is stopped.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Unregisters before the handler is cleared, so no event can post new popup work after the
     * callbacks are removed.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        hideKeyboard()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    companion object {
        fun newInstance() = RegisterSDKFragment().apply {
            arguments = Bundle()
        }
    }
}
