package online.drasavel.sdk.ui.main.fragment.main

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import online.drasavel.sdk.databinding.FragmentEventDetailSdkBinding
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.cleanPhoneUrl
import online.drasavel.sdk.utils.getMergedLink
import online.drasavel.sdk.utils.isPrivateLink
import online.drasavel.sdk.utils.isTelURL
import online.drasavel.sdk.utils.navigateToUrl

class EventDetailSDKFragment : BaseFragmentSDK<FragmentEventDetailSdkBinding>() {

    private var url = ""

    companion object {
        fun newInstance(url: String) = EventDetailSDKFragment().apply {
            arguments = Bundle().apply {
                putString("keyUrl", url)
            }
        }
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentEventDetailSdkBinding get() = FragmentEventDetailSdkBinding::inflate

    override fun initValue(view: View, savedInstanceState: Bundle?) {
        init()
        initListenerView()
        initWebView()
    }

    private fun init() {
        url = arguments?.getString("keyUrl").checkNull()
        // An empty or absent URL skips both the analytics event and the page load.
        if (url.isEmpty()) return

        getMainSDKActivity().analyticsAppManager.setEventShowEventDetail()
        binding.webView.loadUrl(url)
    }

    private fun initListenerView() {
        binding.imgClose.setOnClickListener {
            getMainSDKActivity().closeScreen()
        }
    }

    private fun initWebView() {
        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        binding.webView.settings.also {
            it.javaScriptEnabled = true
            it.builtInZoomControls = false
            it.allowFileAccess = true
            it.allowContentAccess = true
            it.defaultTextEncodingName = "utf-8"
        }

        binding.webView.webChromeClient = WebChromeClient()
        binding.webView.webViewClient = object : WebViewClient() {

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let { link ->
                    try {
                        // This exact string lets page content close the native screen; every other
                        // URL is treated as a link tap.
                        if (link == "cmn://close") {
                            getMainSDKActivity().closeScreen()
                        } else {
                            onClickOnWebView(link)
                        }
                    } catch (e: Exception) {
                        Log.e("[SDK_LOG_ERROR]", "shouldOverrideUrlLoading: ${e.message}")
                    }
                }
                // Always true, so the page itself never navigates; links only open as new screens
                // or externally.
                return true
            }
        }
    }

    private fun onClickOnWebView(url: String) {
        try {
            val user = getMainSDKActivity().userManager.user
            // Without a signed-in user the tap is ignored.
            if (user != null) {
                when {
                     isPrivateLink(url) -> {
                        val link = getMergedLink(getMainSDKActivity(), url, user.accessToken)
                        // A new event-detail screen is opened with the token-merged link, stacking
                        // on top of this one rather than reloading in place.
                        getMainSDKActivity().openScreen("keyScreenEventDetail", link)
                    }

                    else -> {
                        // Non-private links, tel included, go to navigateToUrl as they are,
                        // without phone cleaning.
                        navigateToUrl(requireContext(), url)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("[SDK_LOG_ERROR]", "${e.message}, url: $url")
        }
    }
}
