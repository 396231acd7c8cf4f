package online.drasavel.sdk.ui.main.fragment.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.data_api.DataEventConfigPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.FragmentEventSdkBinding
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.main.fragment.TabEventSDKFragment
import online.drasavel.sdk.ui.view_model.GetEventConfigVM
import online.drasavel.sdk.ui.views.ButtonCustomView
import online.drasavel.sdk.utils.ConstantSDK
import online.drasavel.sdk.utils.toast

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The events popup: the server's event buttons, each opening its tab below them. An expired token
 * opens login, which comes back here.
 */
class EventSDKFragment : BaseFragmentSDK<FragmentEventSdkBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentEventSdkBinding
        get() = FragmentEventSdkBinding::inflate

    private val eventConfigVM: GetEventConfigVM by viewModel()

    override fun initValue(view: View, savedInstanceState: Bundle?) {
        binding.imgClose.setOnClickListener { getMainSDKActivity().closeScreen() }
        binding.buttonCustomView.listener = object : ButtonCustomView.EventClickButton {
            override fun onClickButtonOne(link: String, setBrowser: String) = openTab(link, setBrowser)
            override fun onClickButtonTwo(link: String, setBrowser: String) = openTab(link, setBrowser)
            override fun onClickButtonThree(link: String, setBrowser: String) = openTab(link, setBrowser)
            override fun onClickButtonFour(link: String, setBrowser: String) = openTab(link, setBrowser)
            override fun onClickButtonFive(link: String, setBrowser: String) = openTab(link, setBrowser)
        }
        eventConfigVM.response.observe(this) { resource ->
            when (resource.status) {
                Resource.LOADING -> showLoading()
                Resource.SUCCESS -> {
                    hideLoading()
                    resource.getResponse({ binding.buttonCustomView.setCustomButton(it.data) }, { toast(getString(R.string.there_was_an_error)) })
                }
                Resource.ERROR -> {
                    hideLoading()
                    toast(resource.message)
                    getMainSDKActivity().refreshUserForEvent()
                }
            }
        }
        loadButtons()
    }

    fun loadButtons() {
        val user = getMainSDKActivity().userManager.user ?: return
        eventConfigVM.callAPI(
            getString(R.string.BASE_URL) + "api/event-config" to
                DataEventConfigPostAPI(appKey = getString(R.string.APP_KEY), clientOS = ConstantSDK.CLIENT_OS, accessToken = user.accessToken)
        )
    }

    private fun openTab(link: String, setBrowser: String) {
        childFragmentManager.beginTransaction()
            .replace(R.id.frmTabContainer, TabEventSDKFragment.newInstance(link, setBrowser))
            .commit()
    }

    companion object {
        fun newInstance() = EventSDKFragment()
    }
}
