package online.drasavel.sdk.ui.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import online.drasavel.sdk.R
import online.drasavel.sdk.utils.ConstantSDK.KeyUrl
import online.drasavel.sdk.utils.navigateToUrl

/**
 * The payment page of a direct method in webView, with loadingView shown while a page loads. The
 * page ends the payment with its cmn://close_success, cmn://close_error or cmn://close link (an
 * optional `message` query tells why); other pages it links to go through onLoadFragment, and
 * links of other apps (a bank's, a wallet's) open those apps.
 */
@SuppressLint("SetJavaScriptEnabled")
class MyFragmentView(
    private val activity: FragmentActivity?,
    private val webView: WebView,
    private val loadingView: View,
    private val listener: EventLoadMyFragment,
) {
    interface EventLoadMyFragment {
        fun onFragmentSetupComplete()
        fun onLoadFragment(url: String)
        fun onFragmentResult(success: Boolean, message: String)
        fun onLoadFragmentError()
    }

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                handleUrl(request?.url?.toString().orEmpty())

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadingView.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loadingView.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) listener.onLoadFragmentError()
            }
        }
        listener.onFragmentSetupComplete()
    }

    private fun handleUrl(url: String): Boolean {
        val message = Uri.parse(url).getQueryParameter("message").orEmpty()
        when {
            url.startsWith(KeyUrl.CLOSE_SUCCESS) -> listener.onFragmentResult(true, message)
            url.startsWith(KeyUrl.CLOSE_ERROR) -> listener.onFragmentResult(false, message)
            url.startsWith(KeyUrl.CLOSE) -> listener.onFragmentResult(false, message.ifEmpty { webView.context.getString(R.string.payment_has_been_canceled) })
            url.startsWith("http://") || url.startsWith("https://") -> listener.onLoadFragment(url)
            else -> activity?.let { navigateToUrl(it, url) }
        }
        return true
    }

    fun loadFragment(url: String) {
        loadingView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    /**
     * Hides the page's copy buttons (class btn-copy) once the player has seen the payment details.
     */
    fun hideButtonCopy() {
        webView.evaluateJavascript("document.querySelectorAll('.btn-copy').forEach(function(e){e.style.display='none';});", null)
    }
}
