package online.drasavel.sdk.data.model.data_api

/**
 * Login with a Facebook access token, posted to pUrlAPI.
 */
data class DataLoginFacebookPostAPI(
    val pAppVersionCode: String = "",
    val pAppBuildNumber: String = "",
    val pAppVersionName: String = "",
    val pAppBundleId: String = "",
    val pUrlAPI: String = "",
    val pAppKey: String = "",
    val pFacebookId: String = "",
    val pAccessToken: String = "",
    val pDeviceId: String = "",
    val pIPAddress: String = "",
    val pDeviceOS: String = "",
    val pTime: String = "",
    val pVerificationCode: String = "",
    val cpCode: String = "",
)
