package online.drasavel.sdk.data.model.data_api

/**
 * The start-up track of this device, posted to url.
 */
data class DataIAPTrackPostAPI(
    val url: String = "",
    val appKey: String = "",
    val deviceID: String = "",
    val clientIP: String = "",
    val clientOS: String = "",
    val time: String = "",
    val sign: String = "",
    val cPCode: String = "",
)
