/*
 * Sends analytics events to the Adjust SDK and logs each event token under the Adjust log tag
 * before it is sent. One method sends a bare event, and the other also attaches revenue and a
 * userId callback parameter.
 */
package online.drasavel.sdk.utils

import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustUtilsSDK {

    fun adjustTrackEvent(eventToken: String) {
        Log.d(ConstantSDK.LOG_TAG_ADJUST, "AdjustEvent: Token = $eventToken")
        Adjust.trackEvent(AdjustEvent(eventToken))
    }

    fun adjustTrackEventTotalPaymentSuccess(eventToken: String, revenue: Double, userId: String?) {
        Log.d(ConstantSDK.LOG_TAG_ADJUST, "AdjustEvent: Token = $eventToken")
        val adjustEvent = AdjustEvent(eventToken)
        // The revenue amount goes with the currency code string as it stands, and userId is run
        // through checkNull before it is added as a callback parameter.
        adjustEvent.setRevenue(revenue, "onlined")
        adjustEvent.addCallbackParameter("userId", userId.checkNull())
        Adjust.trackEvent(adjustEvent)
    }
}
