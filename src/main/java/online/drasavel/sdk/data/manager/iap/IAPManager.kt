/*
 * Wraps the Play Billing client for one-time in-app products: it connects, settles purchases
 * already owned, runs a purchase for one product ID, checks each purchase's signature, consumes it
 * and reports every outcome through EventIAPManager. Callback-style billing calls are turned into
 * suspend functions with suspendCoroutine, and the coroutines that use them run on the main
 * dispatcher. Purchase results from the client's global listener travel through purchaseChannel to
 * whichever startPurchaseFlow call is waiting. The constructor builds the client, and
 * startConnectionIAP connects it before callIAP's queries and flows run.
 */
package online.drasavel.sdk.data.manager.iap

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import online.drasavel.sdk.R

/**
 * Reports all results through the listener rather than return values; activity supplies string
 * resources and hosts the billing flow, and base64Key is passed to the signature check.
 */
class IAPManager(val activity: Activity, val base64Key: String, val listener: IAPManager.EventIAPManager) {

    /**
     * Assigned in init through setupBillingClient, so it is set before any public method can run.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Unlimited capacity means trySend from the billing listener never fails for lack of space;
     * any update not taken by a waiting startPurchaseFlow stays buffered and is what the next
     * receive returns.
     */
    private val purchaseChannel = Channel<PurchaseResult>(Channel.UNLIMITED)

    init {
        setupBillingClient(activity)
    }

    private fun setupBillingClient(context: Context) {

        // Every purchase update, whatever its response code and even with a null list, is
        // forwarded as one PurchaseResult into the channel.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                purchaseChannel.trySend(
                    PurchaseResult(
                        responseCode = billingResult.responseCode,
                        purchases = purchases,
                    )
                )
            }.build()
    }

    fun startConnectionIAP() {

        // Everything below runs only once setup finishes; the outcome is delivered only through
        // the listener callbacks.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On success the owned INAPP purchases are fetched, so purchases left unconsumed
                // earlier are verified and consumed before the listener hears that payments are
                // ready.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams
                            .newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    ) { _, tokenPurchaseCustomers ->

                        if (tokenPurchaseCustomers.isNotEmpty()) {

                            // A coroutine is needed because consume suspends until the billing
                            // client answers.
                            CoroutineScope(Dispatchers.Main).launch {
                                // If one consume throws, the loop stops there: later purchases are
                                // skipped and a single failure is reported.
                                try {
                                    for (purchase in tokenPurchaseCustomers) {
                                        if (isPurchaseSignatureValid(purchase)) {
                                            val token = purchase.purchaseToken
                                            // Consume comes first, so onPaymentSuccess fires only
                                            // after the token was consumed with an OK code; a
                                            // failing consume throws into the catch below instead.
                                            consume(token)
                                            listener.onPaymentSuccess(purchase)
                                        } else {
                                            listener.onPaymentFailed(activity.getString(R.string.purchase_signature_not_validity))
                                        }
                                    }

                                } catch (e: Exception) {
                                    listener.onPaymentFailed(e.message ?: activity.getString(R.string.payment_failed))
                                }
                            }
                        } else {
                            // Ready is signalled only when nothing is owned; when owned purchases
                            // were found, the listener gets success or failure per purchase and
                            // never onPaymentReady.
                            listener.onPaymentReady()
                        }
                    }

                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    // Billing being unavailable gets its own callback carrying the raw code, while
                    // every other setup failure becomes a text message.
                    listener.onPaymentConnectionErrors(billingResult.responseCode)
                } else {
                    listener.onPaymentFailed("responseCode: ${billingResult.responseCode} ${activity.getString(R.string.connection_errors_payment)}")
                }
            }

            override fun onBillingServiceDisconnected() {
                // Nothing here reconnects; the caller must run startConnectionIAP again to restore
                // the connection.
                listener.onPaymentFailed(activity.getString(R.string.connection_errors_payment))
            }
        })
    }

    fun callIAP(productID: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // The feature check decides the API: OK selects product details, any other code
            // selects the SKU details path.
            val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
            try {
                // Product details API when the feature check succeeds, otherwise the legacy SKU details API
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            listOf(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productID)
                                    .setProductType(BillingClient.ProductType.INAPP).build()
                            )
                        )
                    // Throws when the query fails or finds nothing, which lands in the catch at
                    // the end of this method.
                    val productDetails = queryProductDetails(params)
                    if (productDetails.isEmpty()) {
                        listener.onPaymentFailed(activity.getString(R.string.no_matching_packages_found))
                    } else {
                        // Only the first returned product is put into the flow.
                        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails[0]).build())
                        ).build()

                        // Suspends until the purchase listener pushes the next result into the
                        // channel.
                        val result = startPurchaseFlow(activity, flowParams)
                        val purchases = result.purchases
                        // The response code is not inspected, so a cancelled flow and a failed
                        // flow both end in the same payment_failed message.
                        if (purchases.isNullOrEmpty()) {
                            listener.onPaymentFailed(activity.getString(R.string.payment_failed))
                        } else {
                            for (purchase in purchases) {
                                if (isPurchaseSignatureValid(purchase)) {
                                    val token = purchase.purchaseToken
                                    consume(token)
                                    listener.onPaymentSuccess(purchase)
                                } else {
                                    listener.onPaymentFailed(activity.getString(R.string.purchase_signature_not_validity))
                                }
                            }
                        }
                    }
                } else {
                    // Same sequence as above, built on SkuDetailsParams and setSkuDetails for
                    // clients without the product details feature.
                    val skuList = listOf(productID)
                    val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build()
                    val skuDetails = querySkuDetails(skuDetailsParams)

                    if (skuDetails.isEmpty()) {
                        listener.onPaymentFailed(activity.getString(R.string.no_matching_packages_found))
                    } else {
                        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails[0]).build()
                        val result = startPurchaseFlow(activity, flowParams)
                        val purchases = result.purchases
                        if (purchases.isNullOrEmpty()) {
                            listener.onPaymentFailed(activity.getString(R.string.payment_failed))
                        } else {
                            for (purchase in purchases) {
                                if (isPurchaseSignatureValid(purchase)) {
                                    val token = purchase.purchaseToken
                                    consume(token)
                                    listener.onPaymentSuccess(purchase)
                                } else {
                                    listener.onPaymentFailed(activity.getString(R.string.purchase_signature_not_validity))
                                }
                            }
                        }
                    }

                    // Runs after every SKU-path attempt whatever its outcome, logging the code
                    // from the feature check rather than from the purchase.
                    Log.d("[SDK_LOG_DEBUG]", "Failed to purchase product, Response code: ${billingResult.responseCode} -> Sku purchased")
                }
            } catch (e: Exception) {
                // Catches query, consume and flow exceptions alike; an exception without a message
                // falls back to payment_failed.
                listener.onPaymentFailed(e.message ?: activity.getString(R.string.payment_failed))
            }
        }
    }

    @Throws(IOException::class)
    private fun isPurchaseSignatureValid(purchase: Purchase): Boolean {
        // The key, the purchase's original JSON and its signature are handed to
        // Security.verifyPurchase, whose answer decides whether the purchase is consumed.
        return Security.verifyPurchase(base64Key, purchase.originalJson, purchase.signature)
    }

    /**
     * Resumes exactly once per callback; an OK answer with a null or empty list resumes with an
     * exception, so a normal return is always non-empty.
     */
    private suspend fun queryProductDetails(params: QueryProductDetailsParams.Builder): List<ProductDetails> =
        suspendCoroutine { continuation ->
            billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList.isNullOrEmpty()) {
                        continuation.resumeWithException(Exception(activity.getString(R.string.no_matching_packages_found)))
                    } else {
                        continuation.resume(productDetailsList)
                    }
                } else {
                    continuation.resumeWithException(Exception("responseCode: ${billingResult.responseCode} - ${activity.getString(R.string.there_was_an_error)}"))
                }
            }
        }

    /**
     * Mirrors queryProductDetails for the SKU API: it returns a non-empty list or throws with the
     * no-match or error message.
     */
    private suspend fun querySkuDetails(params: SkuDetailsParams): List<SkuDetails> =
        suspendCoroutine { continuation ->
            billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList.isNullOrEmpty()) {
                            continuation.resumeWithException(Exception(activity.getString(R.string.no_matching_packages_found)))

                        } else {
                            continuation.resume(skuDetailsList)
                        }

                    } else {
                        continuation.resumeWithException(Exception("responseCode: ${billingResult.responseCode} - ${activity.getString(R.string.there_was_an_error)}"))
                    }
                }
            })
        }




    /**
     * Public and not called in this class; a null record list with an OK code becomes an empty
     * list, and any other code throws.
     */
    suspend fun queryPurchaseHistory(): List<PurchaseHistoryRecord> =
        suspendCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(
                BillingClient.SkuType.INAPP
            ) { billingResult, purchaseHistoryRecords ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(purchaseHistoryRecords ?: emptyList())
                } else {
                    continuation.resumeWithException(Exception("responseCode: ${billingResult.responseCode} - ${activity.getString(R.string.there_was_an_error)}"))
                }
            }
        }


    /**
     * The BillingResult returned by launchBillingFlow is not checked; the outcome comes only from
     * the channel.
     */
    private suspend fun startPurchaseFlow(activity: Activity, params: BillingFlowParams): PurchaseResult {

        billingClient.launchBillingFlow(activity, params)
        return purchaseChannel.receive()
    }

    /**
     * Carries one purchase-listener update unchanged from the client to a waiting
     * startPurchaseFlow.
     */
    data class PurchaseResult(
        val responseCode: Int,
        val purchases: List<Purchase>?
    )

    /**
     * Resolves to the consumed token on OK; any other code throws, which the calling coroutine's
     * catch reports as a failure.
     */
    private suspend fun consume(purchaseToken: String): String =
        suspendCoroutine { continuation ->
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            billingClient.consumeAsync(consumeParams) { billingResult, consumedToken ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(consumedToken)
                } else {
                    continuation.resumeWithException(Exception("responseCode: ${billingResult.responseCode} - ${activity.getString(R.string.there_was_an_error)}"))
                }
            }
        }

    /**
     * Callbacks may fire several times per call, once for each purchase processed.
     */
    interface EventIAPManager {
        fun onPaymentSuccess(purchase: Purchase)
        fun onPaymentFailed(message: String)
        fun onPaymentConnectionErrors(responseCode: Int)
        fun onPaymentReady()
    }
}
