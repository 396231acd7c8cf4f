/*
 * Holds version, package, account, device, client, time and signature details as one immutable
 * value, with every string field defaulting to empty text.
 */
package online.drasavel.sdk.data.model.data_api

import okhttp3.RequestBody

data class DataRegisterPostAPI(
    val versionCode: String = "",
    val versionBuild: String = "",
    val versionName: String = "",
    val packageName: String = "",
    val url: String = "",
    val appKey: String = "",
    val deviceID: String = "",
    val userName: String = "",
    val password: String = "",
    val input: Map<String, RequestBody>? = null,
    val clientIP: String = "",
    val clientOS: String = "",
    val time: String = "",
    val sign: String = "",
    val cPCode: String = "",
)
