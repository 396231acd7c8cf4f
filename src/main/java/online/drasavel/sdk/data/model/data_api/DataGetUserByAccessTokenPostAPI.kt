package online.drasavel.sdk.data.model.data_api

/**
 * The user of an access token, posted to api_path. The empty default is never sent.
 */
data class DataGetUserByAccessTokenPostAPI(
    val version_code_game: String = "",
    val version_code_sdk: String = "",
    val version_name_sdk: String = "",
    val package_game: String = "",
    val api_path: String = "",
    val app_key: String = "",
    val accessToken: String = "",
    val device_id: String = "",
    val payment_type: String = "",
    val ip: String = "",
    val platform: String = "",
    val data_time: String = "",
    val hashCodeGetUser: String = "",
    val cpcode: String = "",
)
