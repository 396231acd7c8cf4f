package online.drasavel.sdk.data.model.data_api

/**
 * The config request, posted to api_path (the BASE_URL setting).
 */
data class DataConfigPostAPI(
    val version_code_game: String = "",
    val version_code_sdk: String = "",
    val version_name_sdk: String = "",
    val package_game: String = "",
    val api_path: String = "",
    val app_key: String = "",
    val version_name_game: String = "",
    val payment_type: String = "",
    val data_time: String = "",
    val hashCodeConfig: String = "",
    val cpcode: String = "",
)
