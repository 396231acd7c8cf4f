package online.drasavel.sdk.data.model

/**
 * A purchase sent to charge to game, kept in the session until the server has credited it.
 */
data class ChargeToGameModel(
    val appkey: String = "",
    val accessToken: String = "",
    val transactionId: String = "",
    val packageId: String = "",
    val orderIDIAP: String = "",
    val productId: String = "",
    val otherData: String = "",
    val signatureIAP: String = "",
    val purchaseToken: String = "",
    val data_receipt: String = "",
    val orderId: String = "",
    val serverId: String = "",
    val platform: String = "",
    val device_id: String = "",
    val data_time: String = "",
    val hashCodeGetChargeToGame: String = "",
)
