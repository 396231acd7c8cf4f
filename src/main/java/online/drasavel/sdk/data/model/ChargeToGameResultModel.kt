package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * What the game gets from a finished payment.
 */
@Serializable
data class ChargeToGameResultModel(
    val orderId: String = "",
    val packageId: String = "",
    val amount: Double = 0.0,
    val otherData: String = "",
)
