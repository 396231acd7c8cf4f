/*
 * Carries exactly the same fields, types and defaults as DataRegisterPostAPI, but as a separate
 * immutable value type.
 */
package online.drasavel.sdk.data.model.data_api

import okhttp3.RequestBody

data class DataSyncAccountPostAPI(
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
