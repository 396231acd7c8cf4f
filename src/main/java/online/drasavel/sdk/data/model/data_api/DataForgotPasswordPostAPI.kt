package online.drasavel.sdk.data.model.data_api

/**
 * A lost-password request for an email, posted to url.
 */
data class DataForgotPasswordPostAPI(
    val url: String = "",
    val appKey: String = "",
    val deviceID: String = "",
    val email: String = "",
    val clientIP: String = "",
    val clientOS: String = "",
    val time: String = "",
    val sign: String = "",
    val cPCode: String = "",
)
