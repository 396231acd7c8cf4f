/*
 * Shows a form that submits a username, password, confirmation and config-driven extra inputs to
 * sync the account held by the activity's user manager, or lets the user skip. On view setup,
 * initValue wires the password visibility toggles and the click handlers, and registers an
 * observer on the view model's response before filling the extra inputs. Tapping sync runs
 * validate and then callAPISyncAccount, which builds a signed request from the form and the
 * activity's config. If the config is missing, it asks the activity to fetch one with a type tag,
 * and setConfigApp repeats the call when that tag comes back. A successful response stores the
 * returned user and finishes the activity; skipping reports the already stored user as logged in
 * and also finishes.
 */
package online.drasavel.sdk.ui.main.fragment.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import okhttp3.RequestBody

import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.Date

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataSyncAccountPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.FragmentSyncAccountSdkBinding
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.view_model.user.PostSyncAccountVM
import online.drasavel.sdk.utils.AdjustUtilsSDK
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.convertToRequestBody
import online.drasavel.sdk.utils.countdownUnLockView
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.handleHideShowPassword
import online.drasavel.sdk.utils.showPopupMessage
import online.drasavel.sdk.utils.toast
import online.drasavel.sdk.utils.internet.NetworkUtils

class SyncAccountSDKFragment :
    BaseFragmentSDK<FragmentSyncAccountSdkBinding>(), View.OnClickListener {
    //region 1. create variable support
    var handler: Handler = Handler(Looper.getMainLooper())
    //endregion
    companion object {
        // Arguments are an empty Bundle; the fragment reads no arguments and takes everything from
        // the host activity.
        fun newInstance(): SyncAccountSDKFragment {
            return SyncAccountSDKFragment().apply {
                arguments = Bundle()
            }
        }
    }

    //region 2. VM api
    private val postSyncAccountVM: PostSyncAccountVM by viewModel()
    //endregion

    override val bindingInflater: (
        LayoutInflater,
        ViewGroup?,
        Boolean,
    ) -> FragmentSyncAccountSdkBinding
        get() = FragmentSyncAccountSdkBinding::inflate

    /**
     * Order matters: the observer in initAPI must be registered before any sync call can publish a
     * response. The extra input fields are only set up when the activity already holds a config.
     */
    override fun initValue(view: View, savedInstanceState: Bundle?) {
        init()
        initEventClick()
        initAPI()

        // setup the extra input fields from the config
        getMainSDKActivity().config?.apply {
            binding.apply {
                // The same inputCustomView later supplies getInputData for the request and
                // validateInput as the last check in validate.
                inputCustomView.setData(inputRegister, childFragmentManager)
            }
        }
    }

    /**
     * Only a non-null config together with the tag "type-get-config-sync_account" retries the
     * sync; that tag is the one callAPISyncAccount passes to getConfigApp. Any other tag, or a
     * null config, does nothing here.
     */
    fun setConfigApp(config: ConfigModel?, typeGetConfig: String = "") {
        if (config != null) {
            if (typeGetConfig == "type-get-config-sync_account") {
                callAPISyncAccount()
            }
        }
    }

    //region 3. declare function support
    private fun init() {
        // Skipped entirely when the fragment has no context.
        context?.apply {
            binding.apply {
                //Pass Login
                handleHideShowPassword(requireContext(), tlPasswordSyncAccount, edtPasswordSyncAccount)

                //Confirm Pass
                handleHideShowPassword(
                    requireContext(), tlConfirmPasswordSyncAccount,
                    etConfirmPasswordSyncAccount
                )
            }
        }
    }

    private fun initEventClick() {
        binding.apply {
            ivCloseSync.setOnClickListener(this@SyncAccountSDKFragment)
            btnSync.setOnClickListener(this@SyncAccountSDKFragment)

            btnCancel.apply {
                setOnClickListener(this@SyncAccountSDKFragment)
                // Cancel starts out not clickable even though its listener is already set.
                isClickable = false
            }

            // Both the close icon and the cancel button go through countdownUnLockView with 3;
            // cancel is also given the ignore label.
            countdownUnLockView(ivCloseSync, 3)
            countdownUnLockView(btnCancel, 3, getString(R.string.ignore))
        }
    }

    private fun initAPI() {
        postSyncAccountVM.response.observe(this) { resource ->
            when (resource.status) {

                // loading
                Resource.LOADING -> {
                    showLoading()
                }

                // success
                Resource.SUCCESS -> {
                    // getResponse takes two lambdas: the first receives the parsed response as
                    // dataRes, and the second reports a generic error toast plus the failed event.
                    resource.getResponse(
                        { dataRes ->
                            //Adjust
                            AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_SUCCESS))

                            //Analytics
                            getMainSDKActivity().analyticsAppManager.setEventSyncAccountSuccess()

                            //Save User Info
                            getMainSDKActivity().userManager.storeUser(dataRes.data)

                            // The full user is stored first, then its userName is stored
                            // separately as the last login name.
                            getMainSDKActivity().userManager.storeUserNameLoginLast(dataRes.data.userName)

                            // When the popup flag is set, the login callback, welcome toast and
                            // finish wait for the popup's action; otherwise they run at once. Both
                            // paths do the same three steps in the same order.
                            if (SDKManager.isShowPopupSyncAccountSuccess) {
                                getMainSDKActivity().showPopupMessage(
                                    handler = handler,
                                    title = getString(R.string.notification),
                                    message = getString(R.string.sync_account_success),
                                    isCancelable = true,
                                ) {
                                    //Login callback
                                    SDKManager.authCallback?.onLoginSuccess(dataRes.data)

                                    toast(
                                        "${getString(R.string.well_come)} ${dataRes.data.userName}",
                                        false
                                    )

                                    getMainSDKActivity().finish()
                                }
                            } else {
                                //Login callback
                                SDKManager.authCallback?.onLoginSuccess(dataRes.data)

                                toast(
                                    "${getString(R.string.well_come)} ${dataRes.data.userName}",
                                    false
                                )

                                getMainSDKActivity().finish()
                            }
                        },
                        {
                            toast(getString(R.string.there_was_an_error), false)

                            //Adjust
                            AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_FAILED))

                            //Analytics
                            getMainSDKActivity().analyticsAppManager.setEventSyncAccountFailed(
                                getString(
                                    R.string.there_was_an_error
                                )
                            )
                        }
                    )
                    // Runs after either getResponse lambda, so loading is hidden on success and on
                    // the error branch alike.
                    hideLoading()
                }

                // error
                Resource.ERROR -> {
                    // The message may be null: checkNull is applied for analytics, while the toast
                    // gets the raw message.
                    hideLoading()

                    //Adjust
                    AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_SYNC_ACCOUNT_FAILED))

                    //Analytics
                    getMainSDKActivity().analyticsAppManager.setEventSyncAccountFailed(
                        resource.message.checkNull()
                    )
                    toast(resource.message, false)
                }
            }
        }
    }

    //endregion

    //region 4. setUp listener support
    @SuppressLint("NonConstantResourceId")
    override fun onClick(view: View?) {
        when (view?.id) {
            // Closing and cancelling are treated the same way as skipping the sync.
            R.id.ivCloseSync, R.id.btnCancel -> {
                onSyncAccountNone()
            }

            R.id.btnSync -> {
                // Nothing is sent unless every check passes. The keyboard is hidden and the click
                // event is logged before the request is built.
                if (validate()) {
                    hideKeyboard()

                    //Analytics
                    getMainSDKActivity().analyticsAppManager.setEventClickSyncAccount()

                    callAPISyncAccount()
                }
            }
        }
    }
    //endregion

    //region 6. callback Listener support
    fun onSyncAccountNone() {
        //Adjust
        AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_LOGIN_SUCCESS))

        //Analytics
        getMainSDKActivity().analyticsAppManager.setEventLoginSuccess(getString(R.string.quick_device))

        //Login callback
        SDKManager.authCallback?.onLoginSuccess(getMainSDKActivity().userManager.user ?: UserModel())

        // When no user is stored, the callback above receives a fresh UserModel, and the greeting
        // reads userName through a safe call.
        toast(
            "${getString(R.string.well_come)} ${getMainSDKActivity().userManager.user?.userName}",
            false
        )

        // Finishing the activity ends the SDK flow after the skip has been reported.
        getMainSDKActivity().finish()
    }
    //endregion   

    private fun callAPISyncAccount() {
        // Returns without any feedback when the fragment is detached.
        val context = context ?: return
        // A missing config falls through to getConfigApp with the sync tag, so setConfigApp can
        // re-enter this method once a config arrives.
        getMainSDKActivity().config?.run {
            // When offline, only a toast is shown and no request is made.
            if (NetworkUtils.isNetworkConnected(context)) {
                // Request timestamp
                val timeStamp = DateTimeUtilsSDK.formatTimeToNumber(Date())

                // Username and password are trimmed here; the password is then sent only as its
                // MD5 hash, with checkNull applied to the result.
                val fullNameRequest = binding.etUserNameSyncAccount.text.toString().trim()
                val passwordRequest =
                    HashUtilsSDK.hashCodeMD5(binding.edtPasswordSyncAccount.text.toString().trim()).checkNull()
                val deviceUUId = context.getMyDeviceId()

                // Each key from the extra inputs is kept, and its value is converted to a
                // RequestBody for a multipart-style map.
                val hashMap = HashMap<String, RequestBody>()
                val mInputData = binding.inputCustomView.getInputData()
                mInputData.forEach { (key, value) ->
                    hashMap[key] = value.convertToRequestBody()
                }
                // domainApi and urlSynQuickDevice both come from the config receiver of run.
                val urlApi = "$domainApi/$urlSynQuickDevice"
                // versionCode and versionBuild both carry versionCodeGame. The sign is computed
                // over the same deviceUUId, trimmed username, hashed password and timeStamp that
                // are sent in the request, so the fields and the signature match.
                val data = DataSyncAccountPostAPI(
                    versionCode = SDKManager.versionCodeGame,
                    versionBuild = SDKManager.versionCodeGame,
                    versionName = SDKManager.versionNameGame,
                    packageName = SDKManager.packageNameGame,
                    url = urlApi,
                    appKey = getString(R.string.APP_KEY),
                    deviceID = deviceUUId,
                    userName = fullNameRequest,
                    password = passwordRequest,
                    input = hashMap,
                    clientIP = getLocalIpAddress(),
                    clientOS = "android",
                    time = timeStamp,
                    sign = HashUtilsSDK.getHashCodeSyncAccount(
                        context,
                        deviceUUId,
                        fullNameRequest,
                        passwordRequest,
                        timeStamp
                    ),
                    cPCode = SessionManagerSDK.instance.sessionDataCPCode,
                )
                // The result arrives later through the observer registered in initAPI.
                postSyncAccountVM.callAPI(data)
            } else {
                toast(getString(R.string.not_connect_internet), false)
            }
        } ?: run {
            getMainSDKActivity().getConfigApp("type-get-config-sync_account")
        }
    }

    //region 5. create function
    private fun validate(): Boolean {
        // Checks run in a fixed order: the three fields must not be empty, then the username and
        // password lengths, then the two passwords must match, then the extra inputs. The first
        // failure shows its message under the field, toasts it and returns false, and later checks
        // are skipped. For example, with username "abc" and both password fields filled, the empty
        // checks pass and the length check at 336 fails.
        if (TextUtils.isEmpty(binding.etUserNameSyncAccount.text)) {
            binding.apply {
                tvUserNameSyncAccountFail.visibility = View.VISIBLE
                tvUserNameSyncAccountFail.text = getString(R.string.please_enter_your_account_name)
                toast(getString(R.string.please_enter_your_account_name), false)
            }
            return false
        } else {
            // INVISIBLE hides the error label but keeps its layout space, so the form does not
            // shift.
            binding.tvUserNameSyncAccountFail.visibility = View.INVISIBLE
        }

        if (TextUtils.isEmpty(binding.edtPasswordSyncAccount.text)) {
            binding.apply {
                tvPasswordSyncAccountFail.visibility = View.VISIBLE
                tvPasswordSyncAccountFail.text = getString(R.string.please_enter_password)
                toast(getString(R.string.please_enter_password), false)
            }
            return false
        } else {
            binding.tvPasswordSyncAccountFail.visibility = View.INVISIBLE
        }

        if (TextUtils.isEmpty(binding.etConfirmPasswordSyncAccount.text)) {
            binding.apply {
                tvConfirmPasswordSyncAccountFail.visibility = View.VISIBLE
                tvConfirmPasswordSyncAccountFail.text =
                    getString(R.string.please_enter_confirm_password)
                toast(getString(R.string.please_enter_confirm_password), false)
            }
            return false
        } else {
            binding.tvConfirmPasswordSyncAccountFail.visibility = View.INVISIBLE
        }

        // Uses the raw text length, so a name of exactly 6 characters passes and 5 fails. The same
        // label shows both the empty and the length messages.
        if (binding.etUserNameSyncAccount.length() < 6) {
            binding.apply {
                tvUserNameSyncAccountFail.visibility = View.VISIBLE
                tvUserNameSyncAccountFail.text = getString(R.string.account_name_must_be_more_than_6_characters)
                toast(getString(R.string.account_name_must_be_more_than_6_characters), false)
            }
            return false
        } else {
            binding.tvUserNameSyncAccountFail.visibility = View.INVISIBLE
        }

        if (binding.edtPasswordSyncAccount.length() < 6) {
            binding.apply {
                tvPasswordSyncAccountFail.visibility = View.VISIBLE
                tvPasswordSyncAccountFail.text =
                    getString(R.string.password_must_be_more_than_6_characters)
                toast(getString(R.string.password_must_be_more_than_6_characters), false)
            }
            return false
        } else {
            binding.tvPasswordSyncAccountFail.visibility = View.INVISIBLE
        }

        // Compares the untrimmed texts exactly, so a trailing space in only one field fails this
        // check.
        if (binding.edtPasswordSyncAccount.text.toString() != binding.etConfirmPasswordSyncAccount.text.toString()) {
            binding.apply {
                tvConfirmPasswordSyncAccountFail.visibility = View.VISIBLE
                tvConfirmPasswordSyncAccountFail.text =
                    getString(R.string.the_confirmation_password_is_incorrect)
                toast(getString(R.string.the_confirmation_password_is_incorrect), false)
            }
            return false
        } else {
            binding.tvConfirmPasswordSyncAccountFail.visibility = View.INVISIBLE
        }

        // The custom view decides validity for the config-driven fields; this method adds no
        // message of its own.
        if (!binding.inputCustomView.validateInput()) {
            return false
        }

        return true
    }

    //endregion

    //region 7. onDestroy view
    override fun onDestroy() {
        // Pending callbacks on the handler, including any posted through showPopupMessage, are
        // removed before the fragment is destroyed.
        hideKeyboard()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    //endregion
}
