package online.drasavel.sdk.data.model

/**
 * The fields of the payment in progress.
 */
data class DataPaymentModel(
    var packageId: String? = null,
    var orderId: String? = null,
    var serverId: String? = null,
    var otherData: String? = null,
    var productID: String? = null,
    var accessToken: String? = null,
    var transactionId: String? = null,
    var deviceId: String = "",
    var dateTime: String = "",
)
