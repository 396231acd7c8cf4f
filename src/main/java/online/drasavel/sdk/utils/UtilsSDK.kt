/*
 * Shared helpers for the SDK's screens: null-safe strings and toasts, dialog shortcuts over
 * AppMessage, url and phone clean-up, input checks, a view countdown and device lookups.
 * getMergedLink builds on cleanUrl, the url checks rely on ConstantSDK.KeyUrl prefixes, and
 * showPopupMessage routes its callback through a caller's Handler.
 */
package online.drasavel.sdk.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout

import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import online.drasavel.sdk.R
import online.drasavel.sdk.data.network.utils_network.ApiClientSDK

/**
 * Null becomes the empty string; every other value passes through.
 */
fun String?.checkNull(): String = this ?: ""

fun Context.toast(message: String?, isLong: Boolean = false) {
    Toast.makeText(this, message.checkNull(), if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(message: String?, isLong: Boolean = false) {
    // A fragment not attached has no context, so nothing is shown.
    context?.toast(message, isLong)
}

fun logMsg(message: String?) {
    Log.d(ConstantSDK.LOG_TAG, message.checkNull())
}

/**
 * Read on each access, so it is always the network client's own Json configuration.
 */
val jsonParser: Json get() = ApiClientSDK.json

/**
 * A message dialog; confirm runs callback on handler, so a handler cleared in onDestroy drops it.
 * A cancelable one runs callback on cancel too: however it is closed, its flow ends.
 */
fun Context.showPopupMessage(
    handler: Handler,
    title: String,
    message: String,
    textConfirm: String = getString(R.string.confirm),
    hideCancelButton: Boolean = false,
    isCancelable: Boolean = false,
    callback: () -> Unit = {},
) {
    AppMessage.ShowMessage(this).apply {
        setTitle(title)
        setMessage(message)
        setTextConfirm(textConfirm)
        // Defaults to false here, so unlike a bare ShowMessage this popup shows cancel unless
        // asked not to.
        setHideCancel(hideCancelButton)
        setListener(object : AppMessage.EventMessage {
            override fun onClickConfirm() {
                handler.post { callback() }
            }

            override fun onClickCancel() {
                // Without isCancelable the cancel button only closes the dialog.
                if (isCancelable) handler.post { callback() }
            }
        })
        show()
    }
}

fun Activity.showMessageConfirm() = AppMessage.ShowMessageConfirm(this)

/**
 * Shown at once and not cancelable; the caller keeps the dialog and must dismiss it.
 */
fun showLoadingDialog(context: Context): Dialog = Dialog(context).apply {
    setContentView(ProgressBar(context))
    setCancelable(false)
    show()
}

fun navigateToUrl(context: Context, url: String) {
    try {
        // NEW_TASK lets a non-activity context start it; a url no app handles throws and is only
        // logged.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Log.e(ConstantSDK.LOG_TAG_ERROR, "navigateToUrl: ${e.message}")
    }
}

fun handleHideShowPassword(context: Context, tl: TextInputLayout, edt: EditText) {
    edt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    tl.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
    tl.hintTextColor = context.getColorStateList(R.color.colorMain)
}

fun isPrivateLink(url: String) = url.startsWith(ConstantSDK.KeyUrl.PRIVATE)

fun isTelURL(url: String) = url.startsWith(ConstantSDK.KeyUrl.TEL)

fun isTelURLOrEmailURL(url: String) = isTelURL(url) || url.startsWith(ConstantSDK.KeyUrl.MAIL)

/**
 * A private or public event link with its own scheme replaced by https://; any other link as it is.
 */
fun cleanUrl(url: String) = listOf(ConstantSDK.KeyUrl.PRIVATE, ConstantSDK.KeyUrl.PUBLIC).firstOrNull { url.startsWith(it) }
    ?.let { ConstantSDK.KeyUrl.DEFAULT + url.removePrefix(it) } ?: url

/**
 * Strips the prefix if present, keeps digits and '+', and puts the prefix back: "090 123-45"
 * becomes the prefix plus "09012345".
 */
fun cleanPhoneUrl(url: String) = ConstantSDK.KeyUrl.TEL + url.removePrefix(ConstantSDK.KeyUrl.TEL).filter { it.isDigit() || it == '+' }

/**
 * A private link as an https address that carries the app key and the player's access token.
 */
fun getMergedLink(context: Context, url: String, accessToken: String): String {
    val link = cleanUrl(url)
    // "a?x=1" gets "&appKey=...", "a" gets "?appKey=..."; Uri.encode escapes key and token so
    // characters such as & can't split the query.
    val separator = if (link.contains("?")) "&" else "?"
    return link + separator + "appKey=" + Uri.encode(context.getString(R.string.APP_KEY)) + "&accessToken=" + Uri.encode(accessToken)
}

fun String.convertToRequestBody(): RequestBody = toRequestBody("text/plain".toMediaType())

/**
 * "20,000 VND" gives 20000; no digits, or more than a Long holds, gives 0.
 */
fun removeNonNumeric(value: String): Long = value.filter { it.isDigit() }.toLongOrNull() ?: 0L

fun WebView.loadHtmlData(data: String) = loadDataWithBaseURL(null, data, "text/html", "utf-8", null)

/**
 * An optional + then 9 to 15 digits and nothing else: "+84900000000" passes, "0900 000 000" fails
 * on the spaces.
 */
fun isPhoneNumber(value: String) = Regex("^\\+?[0-9]{9,15}$").matches(value)

fun isEmail(value: String) = Patterns.EMAIL_ADDRESS.matcher(value).matches()

/**
 * Keeps view locked for seconds, showing the seconds left on a text view, then unlocks it with
 * text.
 */
fun countdownUnLockView(view: View, seconds: Int, text: String? = null) {
    view.isClickable = false
    view.alpha = 0.5f
    val handler = Handler(Looper.getMainLooper())
    // Posts seconds+1 steps up front, each at (seconds-left) s: for 3, "3" at 0 s, "2" at 1 s, "1"
    // at 2 s, unlock at 3 s.
    for (left in seconds downTo 0) {
        handler.postDelayed({
            if (left > 0) {
                (view as? TextView)?.text = left.toString()
            } else {
                view.isClickable = true
                view.alpha = 1f
                // With text null, a view that counted keeps its last number.
                if (text != null) (view as? TextView)?.text = text
            }
        }, (seconds - left) * 1000L)
    }
}

fun getLocalIpAddress(): String = try {
    // First non-loopback IPv4 address in interface order; none found, or any exception, gives an
    // empty string.
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress.checkNull()
} catch (e: Exception) {
    ""
}

@SuppressLint("HardwareIds")
fun Context.getMyDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).checkNull()

/**
 * Logs the app's signature hash, which Facebook login needs registered.
 */
@Suppress("DEPRECATION")
fun Context.getHashKey() {
    try {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        info.signatures?.forEach {
            // "SHA" names SHA-1; one log line per signing certificate, in Base64 without line
            // breaks.
            val md = MessageDigest.getInstance("SHA")
            md.update(it.toByteArray())
            Log.d(ConstantSDK.LOG_TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP))
        }
    } catch (e: Exception) {
        Log.e(ConstantSDK.LOG_TAG_ERROR, "getHashKey: ${e.message}")
    }
}
