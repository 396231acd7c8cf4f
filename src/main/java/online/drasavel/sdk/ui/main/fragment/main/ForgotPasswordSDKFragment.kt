package online.drasavel.sdk.ui.main.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.Date

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.model.data_api.DataForgotPasswordPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.FragmentForgotPasswordSdkBinding
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.view_model.user.PostForgotPasswordVM
import online.drasavel.sdk.utils.ConstantSDK
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.isEmail
import online.drasavel.sdk.utils.showPopupMessage
import online.drasavel.sdk.utils.toast

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Sends the email to the config's lost-password address and shows the server's answer.
 */
class ForgotPasswordSDKFragment : BaseFragmentSDK<FragmentForgotPasswordSdkBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentForgotPasswordSdkBinding
        get() = FragmentForgotPasswordSdkBinding::inflate

    private val postForgotPasswordVM: PostForgotPasswordVM by viewModel()
    private val handler = Handler(Looper.getMainLooper())

    override fun initValue(view: View, savedInstanceState: Bundle?) {
        binding.btnBackForgotPassword.setOnClickListener { getMainSDKActivity().closeScreen() }
        binding.btnSend.setOnClickListener { if (validate()) send() }
        postForgotPasswordVM.response.observe(this) { resource ->
            when (resource.status) {
                Resource.LOADING -> showLoading()
                Resource.SUCCESS -> {
                    hideLoading()
                    resource.getResponse({ response ->
                        requireActivity().showPopupMessage(handler, getString(R.string.notification), response.data, hideCancelButton = true) {
                            getMainSDKActivity().closeScreen()
                        }
                    }, { toast(getString(R.string.there_was_an_error)) })
                }
                Resource.ERROR -> {
                    hideLoading()
                    toast(resource.message)
                }
            }
        }
    }

    private fun validate(): Boolean {
        val email = binding.etEmail.text.toString().trim()
        val message = if (isEmail(email)) null else getString(R.string.email_not_invalid)
        binding.tvEmailFail.text = message
        binding.tvEmailFail.visibility = if (message == null) View.INVISIBLE else View.VISIBLE
        return message == null
    }

    private fun send() {
        val config = getMainSDKActivity().config
        if (config == null) {
            toast(getString(R.string.config_app_missing_data_error))
            return
        }
        if (!isNetworkConnected()) {
            toast(getString(R.string.not_connect_internet))
            return
        }
        hideKeyboard()
        val email = binding.etEmail.text.toString().trim()
        val time = DateTimeUtilsSDK.formatTimeToNumber(Date())
        postForgotPasswordVM.callAPI(
            DataForgotPasswordPostAPI(
                url = "${config.domainApi}/${config.urlLostPassword}",
                appKey = getString(R.string.APP_KEY),
                deviceID = requireContext().getMyDeviceId(),
                email = email,
                clientIP = getLocalIpAddress(),
                clientOS = ConstantSDK.CLIENT_OS,
                time = time,
                sign = HashUtilsSDK.getHashCodeForgotPassword(context, email, time),
                cPCode = SessionManagerSDK.instance.sessionDataCPCode,
            )
        )
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        fun newInstance() = ForgotPasswordSDKFragment()
    }
}
