package online.drasavel.sdk.data.model.data_api

/**
 * The packages on sale, posted to api_path.
 */
data class DataDefinePackagePostAPI(
    val application_id: String = "",
    val version_code_sdk: String = "",
    val version_name_sdk: String = "",
    val package_game: String = "",
    val api_path: String = "",
    val device_id: String = "",
    val app_key: String = "",
    val version_name_game: String = "",
    val ip: String = "",
    val platform: String = "",
    val data_time: String = "",
    val accessToken: String = "",
    val hashCodeGetListDefinePackage: String = "",
    val cpcode: String = "",
)
