package online.drasavel.sdk.data.model

/**
 * The transaction of the last payment, kept so that a purchase that completes later can still be
 * charged to the game.
 */
data class SessionChargeModel(
    val packageId: String? = null,
    val serverId: String? = null,
    val accessToken: String? = null,
    val transactionId: String? = null,
    val productID: String? = null,
    val otherData: String? = null,
    val orderId: String? = null,
)
