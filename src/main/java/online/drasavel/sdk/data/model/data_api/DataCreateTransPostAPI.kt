package online.drasavel.sdk.data.model.data_api

/**
 * A new transaction for a package, posted to api_path.
 */
data class DataCreateTransPostAPI(
    val application_id: String = "",
    val version_code_sdk: String = "",
    val version_name_sdk: String = "",
    val package_game: String = "",
    val api_path: String = "",
    val app_key: String = "",
    val version_name_game: String = "",
    val ip: String = "",
    val platform: String = "",
    val data_time: String = "",
    val orderId: String = "",
    val packageId: String = "",
    val serverId: String = "",
    val otherData: String = "",
    val accessToken: String = "",
    val device_id: String = "",
    val hashCodeGetCreateTrans: String = "",
    val cpcode: String = "",
)
