package online.drasavel.sdk.data.model.data_api

/**
 * A paid purchase to credit to the game, posted to api_path.
 */
data class DataChargeToGamePostAPI(
    val application_id: String = "",
    val version_code_sdk: String = "",
    val version_name_sdk: String = "",
    val package_game: String = "",
    val api_path: String = "",
    val ip: String = "",
    val platform: String = "",
    val app_key: String = "",
    val version_name_game: String = "",
    val data_time: String = "",
    val packageId: String = "",
    val transactionId: String = "",
    val orderIDIAP: String = "",
    val purchaseToken: String = "",
    val productId: String = "",
    val other_data: String = "",
    val use_kul: String = "",
    val signatureIAP: String = "",
    val data_receipt: String = "",
    val orderId: String = "",
    val serverId: String = "",
    val accessToken: String = "",
    val device_id: String = "",
    val hashCodeGetChargeToGame: String = "",
    val cpcode: String = "",
)
