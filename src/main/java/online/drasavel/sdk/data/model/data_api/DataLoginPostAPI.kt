package online.drasavel.sdk.data.model.data_api

/**
 * Login with user name and md5 password, posted to url.
 */
data class DataLoginPostAPI(
    val versionCode: String = "",
    val versionBuild: String = "",
    val versionName: String = "",
    val packageName: String = "",
    val url: String = "",
    val appKey: String = "",
    val deviceID: String = "",
    val userName: String = "",
    val password: String = "",
    val clientIP: String = "",
    val clientOS: String = "",
    val time: String = "",
    val sign: String = "",
    val sessionDataCPCode: String? = "",
)
