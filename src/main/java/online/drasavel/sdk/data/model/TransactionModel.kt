package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * The created transaction. denyIAP (a message) turns Play billing off for it, and chDr then offers
 * the direct methods; askUseCoin asks the player to confirm before Play billing.
 */
@Serializable
data class TransactionModel(
    val id: String = "",
    val transactionID: String = "",
    val denyIAP: String? = "",
    val askUseCoin: String? = "",
    val chDr: ChargeDirectModel? = null,
)

/**
 * The direct methods of a transaction: the app icon url, the amount and the methods.
 */
@Serializable
data class ChargeDirectModel(
    val ic: String = "",
    val am: String = "",
    val mth: List<MethodModel> = emptyList(),
)
