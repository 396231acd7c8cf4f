package online.drasavel.sdk.ui.main.fragment.main

import android.util.Log

import androidx.fragment.app.Fragment

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.utils.ConstantSDK
import online.drasavel.sdk.utils.internet.NetworkUtils

/**
 * While the debug log is on, logs whether the device is online and the server address is set, each
 * time either changes.
 */
suspend fun debugLogCollector(
    networkStateChecked: MutableStateFlow<Boolean>,
    cpBaseUrlStateChecked: MutableStateFlow<Boolean>,
    fragment: Fragment,
) {
    val context = fragment.context ?: return
    networkStateChecked.value = NetworkUtils.isNetworkConnected(context)
    cpBaseUrlStateChecked.value = context.getString(R.string.BASE_URL).isNotEmpty()
    combine(networkStateChecked, cpBaseUrlStateChecked) { network, baseUrl -> network to baseUrl }.collect { (network, baseUrl) ->
        if (SessionManagerSDK.instance.sessionIsDebugAPI) {
            Log.d(ConstantSDK.LOG_TAG, "network connected: $network, base url set: $baseUrl")
        }
    }
}
