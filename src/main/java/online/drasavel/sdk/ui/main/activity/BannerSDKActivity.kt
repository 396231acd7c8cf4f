/*
 * Shows a full-screen WebView banner for one of four flows (login, register, user refresh, config)
 * and reports when it ends over EventBus. initValue reads the flow type from the "keyDataType"
 * extra, takes HTML or a link from the matching user or config held by userManager, and loads it.
 * initWebView runs before any loading, so the settings and URL interception are in place first.
 * Most exits go through returnData, which posts a GET_DATA_* event for the flow and finishes; when
 * the banner failed rather than being closed, it first clears the stored user or config. Back
 * presses are ignored.
 */
package online.drasavel.sdk.ui.main.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.EventBusModel
import online.drasavel.sdk.databinding.ActivityBannerSdkBinding
import online.drasavel.sdk.ui.base.BaseActivitySDK
import online.drasavel.sdk.utils.getMergedLink
import online.drasavel.sdk.utils.loadHtmlData
import online.drasavel.sdk.utils.navigateToUrl
import online.drasavel.sdk.utils.toast

import org.greenrobot.eventbus.EventBus

class BannerSDKActivity : BaseActivitySDK<ActivityBannerSdkBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityBannerSdkBinding
        get() = ActivityBannerSdkBinding::inflate

    /**
     * returnData picks its event from this value, so while it is still "" returnData only shows
     * the error toast.
     */
    private var dataType = ""

    override fun initValue(savedInstanceState: Bundle?, intent: Intent?) {
        super.initValue(savedInstanceState, intent)

        var dataWeb = ""
        var linkWeb = ""
        try {
            // The banner-shown analytics event fires before any data check, so it is logged even
            // when the banner then fails.
            init()
            initWebView()

            intent?.let {
                // A missing extra finishes without posting an event, while a null intent goes
                // through returnData with an empty type and so only toasts an error.
                if (it.hasExtra("keyDataType"))
                    dataType = it.getStringExtra("keyDataType").toString()
                else {
                    finish()
                    return
                }
            } ?: run {
                returnData(false)
                return
            }

            // The three user flows share userManager.user and CONFIG reads userManager.config; a
            // missing object or an unknown type ends through returnData(false).
            when (dataType) {
                "REFRESH_USER",
                "LOGIN",
                "REGISTER" -> {
                    userManager.user?.let {
                        dataWeb = it.dataWeb
                        linkWeb = it.linkWeb
                    } ?: run {
                        returnData(false)
                        return
                    }
                }

                "CONFIG" -> {
                    userManager.config?.let {
                        dataWeb = it.dataWeb
                        linkWeb = it.linkWeb
                    } ?: run {
                        returnData(false)
                        return
                    }
                }

                else -> {
                    returnData(false)
                    return
                }
            }
            // Inline HTML wins: with dataWeb "<p>hi</p>" and any linkWeb, the HTML is rendered,
            // and linkWeb is loaded only when dataWeb is empty.
            loadBannerView(dataWeb, linkWeb)
        } catch (e: Exception) {
            Log.e("[SDK_LOG_ERROR]", e.message.toString())
            // Any setup exception counts as a failed banner, so for a known type the stored user
            // or config is cleared.
            returnData(false)
        }
    }

    private fun loadBannerView(dataWeb: String, linkWeb: String) {
        try {
            if (dataWeb.isNotEmpty()) {
                binding.webView.loadHtmlData(dataWeb)
            } else if (linkWeb.isNotEmpty()) {
                binding.webView.loadUrl(linkWeb)
            } else {
                Log.e("[SDK_LOG_ERROR]", "Empty Banner Data")
                returnData(false)
            }
        } catch (e: Exception) {
            Log.e("[SDK_LOG_ERROR]", e.message.toString())
            // Errors while loading finish the screen without posting any event.
            finish()
        }
    }

    /**
     * isClickCloseBanner is true only when the page requested the close URL; only then is the
     * stored user or config kept. For an empty or unknown dataType no branch matches and control
     * falls through to the error toast.
     */
    private fun returnData(isClickCloseBanner: Boolean) {
        when (dataType) {
            "REFRESH_USER" -> {
                if (!isClickCloseBanner) userManager.clearUser()
                val eventBusModel =
                    EventBusModel("GET_DATA_REFRESH_USER")
                EventBus.getDefault().post(eventBusModel)
                finish()
                return
            }

            "LOGIN" -> {
                if (!isClickCloseBanner) userManager.clearUser()
                val eventBusModel =
                    EventBusModel("GET_DATA_LOGIN")
                EventBus.getDefault().post(eventBusModel)
                finish()
                return
            }

            "REGISTER" -> {
                if (!isClickCloseBanner) userManager.clearUser()
                val eventBusModel =
                    EventBusModel("GET_DATA_REGISTER")
                EventBus.getDefault().post(eventBusModel)
                finish()
                return
            }

            "CONFIG" -> {
                if (!isClickCloseBanner) userManager.clearConfig()
                val eventBusModel =
                    EventBusModel("GET_DATA_CONFIG")
                EventBus.getDefault().post(eventBusModel)
                finish()
                return
            }
        }
        // Reached only when dataType matched none of the four types.
        toast(getString(R.string.there_was_an_error))
        finish()
    }

    // Back navigation is disabled while the banner is shown.
    override fun onBackPressed() {

    }

    private fun init() {
        analyticsAppManager.setEventShowBanner()
    }

    private fun initWebView() {
        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        binding.webView.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = false
            allowFileAccess = true
            allowContentAccess = true
            defaultTextEncodingName = "utf-8"
        }
        binding.webView.webChromeClient = WebChromeClient()
        binding.webView.webViewClient = object : WebViewClient() {
            // Every navigation is intercepted and true is returned, so the WebView itself never
            // leaves the banner page.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    try {
                        // The fixed close URL ends the banner as a user close. Any other URL is
                        // passed to navigateToUrl, built by getMergedLink from the url and the
                        // user's access token, or "" when there is no user.
                        when (url) {
                            "https://banner-api.example/close" -> {
                                returnData(true)
                            }

                            else -> navigateToUrl(
                                this@BannerSDKActivity,
                                getMergedLink(baseContext, url, userManager.user?.accessToken ?: "")
                            )
                        }
                    } catch (e: Exception) {
                        // Navigation errors are only logged, and the banner stays open.
                        Log.e("[SDK_LOG_ERROR]", e.message + " at url: $url")
                    }
                }
                return true
            }
        }
    }

    /**
     * All four starters build the same intent: the type extra plus FLAG_ACTIVITY_SINGLE_TOP, so a
     * banner already on top of the task is reused rather than stacked. The dataType argument, not
     * the method name, sets the flow.
     */
    companion object {
        fun startBannerSDKActivityGetConfig(
            activity: Activity,
            dataType: String
        ) {
            val intent = Intent(activity, BannerSDKActivity::class.java)
            intent.putExtra("keyDataType", dataType)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }

        fun startBannerSDKActivityLogin(
            activity: Activity,
            dataType: String
        ) {
            val intent = Intent(activity, BannerSDKActivity::class.java)
            intent.putExtra("keyDataType", dataType)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }

        fun startBannerSDKActivityRefreshUser(
            activity: Activity,
            dataType: String
        ) {
            val intent = Intent(activity, BannerSDKActivity::class.java)
            intent.putExtra("keyDataType", dataType)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }

        fun startBannerSDKActivityRegister(
            activity: Activity,
            dataType: String
        ) {
            val intent = Intent(activity, BannerSDKActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("keyDataType", dataType)
            activity.startActivity(intent)
        }
    }
}
