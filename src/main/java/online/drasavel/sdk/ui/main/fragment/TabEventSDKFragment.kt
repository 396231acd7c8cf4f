/*
 * Shows a WebView tab that loads a URL merged with the signed-in user's access token and
 * intercepts every link tap inside the page. newInstance packs the URL and a browser-mode string
 * into the arguments, which init reads back. initValue configures the WebView before init loads
 * it, so the settings and clients apply to the first page. Each tap is routed by link type and by
 * the browser mode: tel/email links go to an external handler, private links in default mode go to
 * the event-detail screen, and other links go either back into this WebView or to the external
 * browser. The tabIsReady flag, reset by init and set by onPageStarted, also affects that choice.
 */
package online.drasavel.sdk.ui.main.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.databinding.FragmentTabEventSdkBinding
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.cleanPhoneUrl
import online.drasavel.sdk.utils.cleanUrl
import online.drasavel.sdk.utils.getMergedLink
import online.drasavel.sdk.utils.isPrivateLink
import online.drasavel.sdk.utils.isTelURL
import online.drasavel.sdk.utils.isTelURLOrEmailURL
import online.drasavel.sdk.utils.navigateToUrl

class TabEventSDKFragment: BaseFragmentSDK<FragmentTabEventSdkBinding>() {

    private var urlTab: String = ""
    /**
     * Holds the mode read from arguments. It is compared against "0" (default) and "1" (private),
     * and any other value sends eligible links to the external browser once a page has started.
     */
    private var setBrowser = "0"
    private var browserDefault = "0"
    private var browserPrivate = "1"
    private var browserPublic = "2"
    /**
     * Stays false until the first onPageStarted; until then, links that are not sent to event
     * detail load in this WebView.
     */
    private var tabIsReady = false

    companion object {
        fun newInstance(link: String, setBrowser: String) = TabEventSDKFragment().apply {
            arguments = Bundle().apply {
                putString("keyUrl", link)
                putString("keySetBrowser", setBrowser)
            }
        }
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentTabEventSdkBinding get() = FragmentTabEventSdkBinding::inflate

    override fun initValue(view: View, savedInstanceState: Bundle?) {
        initWebView()
        init()
    }

    fun init() {
        urlTab = arguments?.getString("keyUrl").checkNull()
        setBrowser = arguments?.getString("keySetBrowser").checkNull()
        tabIsReady = false

        val user = getMainSDKActivity().userManager.user
        context?.let { ctx ->
            if (user != null) {
                binding.webView.loadUrl(getMergedLink(ctx, urlTab, user.accessToken))
            }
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
                url?.let {
                    val fixedUrl = it.replace("https//","https://")
                    onClickOnWebView(fixedUrl)
                    if (SessionManagerSDK.instance.sessionIsDebugAPI) Log.d("[SDK_LOG_DEBUG]", "fixedUrl: $fixedUrl")
                }
                // Returning true stops the WebView from navigating by itself, so every navigation
                // goes through onClickOnWebView. In-app loads use loadUrl there instead.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                tabIsReady = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }
        }
    }

    private fun onClickOnWebView(url: String) {
        try {
            val user = getMainSDKActivity().userManager.user
            context?.let { ctx ->
                if (user != null) {
                    // Only private links get the token merged in; public links keep their original
                    // form.
                    val link = if (isPrivateLink(url)) getMergedLink(ctx, url, user.accessToken) else url

                    // url is not tel and not email
                    if (!isTelURLOrEmailURL(url)) {
                        // setting browser is default and link is private -> Event detail
                        if (setBrowser == browserDefault && isPrivateLink(url)) {
                            openLinkInEventDetail(link)
                        } else {
                            // setting browser is private browser or page is not ready -> open inside app
                            if (setBrowser == browserPrivate || !tabIsReady) {
                                openLinkInApp(link)
                            } else {
                                // open link by Browser
                                openLinkInBrowser(link)
                            }
                        }
                    } else {
                        // For tel/email links the unmerged url is cleaned and sent out, not the
                        // merged link.
                        openLinkInBrowser(cleanUrl(url))
                    }
                }
            }

        } catch (e: Exception) {
            // Failures, including requireContext on a detached fragment, are only logged, so the
            // tap is silently dropped.
            Log.e("[SDK_LOG_ERROR]", "onClickOnWebView: ${e.message}")
        }
    }

    private fun openLinkInEventDetail(url: String) {
        getMainSDKActivity().analyticsAppManager.setEventClickEventDetail()
        getMainSDKActivity().openScreen("keyScreenEventDetail", url)
    }

    private fun openLinkInApp(url: String) {
        try {
            binding.webView.loadUrl(url)
        } catch (e: Exception) {
            Log.e("[SDK_LOG_ERROR]", "openLinkInApp: ${e.message}")
        }
    }

    private fun openLinkInBrowser(url: String) {
        // tel: links are passed through cleanPhoneUrl before being handed to the external handler.
        navigateToUrl(requireContext(), if (isTelURL(url)) cleanPhoneUrl(url) else url)
    }
}
