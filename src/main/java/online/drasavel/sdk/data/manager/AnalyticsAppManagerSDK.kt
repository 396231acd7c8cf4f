/*
 * Sends the SDK's analytics events to Firebase Analytics, each tagged with this device's id. Every
 * public method goes through log, which names the event and adds that event's own string values.
 * No state is shared beyond the FirebaseAnalytics instance and deviceId, so the methods can be
 * called in any order and as often as needed.
 */
package online.drasavel.sdk.data.manager

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The SDK's analytics events, sent to Firebase Analytics with this device's id.
 */
class AnalyticsAppManagerSDK(context: Context, private val deviceId: String) {
    private val analytics = FirebaseAnalytics.getInstance(context)

    /**
     * Builds the bundle in a fixed order: device_id, then the string pairs, then extra. A later
     * put under the same key replaces the earlier one. For example, setEventLoginFailed("timeout",
     * "google") logs sdk_login_failed with device_id, message=timeout and method=google.
     */
    private fun log(name: String, vararg params: Pair<String, String>, extra: Bundle.() -> Unit = {}) {
        val bundle = Bundle()
        bundle.putString("device_id", deviceId)
        params.forEach { bundle.putString(it.first, it.second) }
        // extra runs last so a caller can add values that are not strings, which the vararg pairs
        // cannot carry.
        bundle.extra()
        analytics.logEvent(name, bundle)
    }

    fun setEventInitSDK() = log("sdk_init")
    fun setEventCallSDK() = log("sdk_call")
    fun setEventCallCheckUpdate() = log("sdk_check_update")
    fun setEventClickFeedbackApp() = log("sdk_click_feedback")
    fun setEventClickEvent() = log("sdk_click_event")
    fun setEventClickEventDetail() = log("sdk_click_event_detail")
    fun setEventShowEventDetail() = log("sdk_show_event_detail")
    fun setEventShowBanner() = log("sdk_show_banner")
    fun setEventClickLogin() = log("sdk_click_login")
    fun setEventClickLogout() = log("sdk_click_logout")
    fun setEventShowLogin() = log("sdk_show_login")
    fun setEventShowLoginWithKulAccount() = log("sdk_show_login_account")
    fun setEventClickLoginAccount() = log("sdk_click_login_account")
    fun setEventClickLoginFacebook() = log("sdk_click_login_facebook")
    fun setEventClickLoginGoogle() = log("sdk_click_login_google")
    fun setEventClickPlayNow() = log("sdk_click_play_now")
    fun setEventClickRegister() = log("sdk_click_register")
    fun setEventClickSyncAccount() = log("sdk_click_sync_account")
    fun setEventClickPayment() = log("sdk_click_payment")
    fun setEventLoginSuccess(method: String) = log("sdk_login_success", "method" to method)
    fun setEventLoginFailed(message: String, method: String) = log("sdk_login_failed", "message" to message, "method" to method)
    fun setEventRegisterSuccess() = log("sdk_register_success")
    fun setEventRegisterFailed(message: String) = log("sdk_register_failed", "message" to message)
    fun setEventSyncAccountSuccess() = log("sdk_sync_account_success")
    fun setEventSyncAccountFailed(message: String) = log("sdk_sync_account_failed", "message" to message)
    fun setEventPaymentSuccess(userId: String) = log("sdk_payment_success", "user_id" to userId)
    fun setEventPaymentFailed(userId: String, message: String) = log("sdk_payment_failed", "user_id" to userId, "message" to message)

    /**
     * The amount goes in as a Double under Firebase's standard value parameter rather than as
     * text. For example, amount 4.99 with userId "u1" logs device_id, user_id=u1 and value=4.99.
     */
    fun setEventTotalPayment(amount: Double, userId: String) =
        log("sdk_total_payment", "user_id" to userId) { putDouble(FirebaseAnalytics.Param.VALUE, amount) }
}
