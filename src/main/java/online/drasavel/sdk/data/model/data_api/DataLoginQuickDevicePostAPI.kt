package online.drasavel.sdk.data.model.data_api

/**
 * Play-now login of this device, posted to pUrlAPI.
 */
data class DataLoginQuickDevicePostAPI(
    val pAppVersionCode: String = "",
    val pAppBuildNumber: String = "",
    val pAppVersionName: String = "",
    val pAppBundleId: String = "",
    val pUrlAPI: String = "",
    val pAppKey: String = "",
    val pDeviceId: String = "",
    val pIPAddress: String = "",
    val pDeviceOS: String = "",
    val pTime: String = "",
    val pVerificationCode: String = "",
    val cpCode: String = "",
)
