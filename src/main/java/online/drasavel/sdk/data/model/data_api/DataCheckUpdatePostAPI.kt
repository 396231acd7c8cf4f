package online.drasavel.sdk.data.model.data_api

/**
 * The version check, posted to urlAPI (the URL_CHECK_UPDATE setting). An empty versionName is never sent.
 */
data class DataCheckUpdatePostAPI(
    val versionCodeGame: String = "",
    val versionNameGame: String = "",
    val packageNameGame: String = "",
    val urlAPI: String = "",
    val appKey: String = "",
    val versionName: String = "",
    val versionCode: String = "",
    val packageName: String = "",
    val deviceID: String = "",
    val ipLocalDevice: String = "",
    val os: String = "",
    val TimeServer: String = "",
    val hashCode: String = "",
    val PC: String = "",
)
