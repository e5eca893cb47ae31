// Stand-in for Google Play Billing (com.android.billingclient.api), the members the store screen calls.
// It answers unpaid: setup succeeds, there is no purchase history, no store item has SKU details and
// nothing is bought. Its answers come from BillingClient.answers, whose only implementation here is
// UnpaidAnswers; test code alone may install another.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** What the store answers to the client's calls. */
interface BillingAnswers {
    /** Purchases already made of the given SKU type. */
    fun history(skuType: String): List<PurchaseHistoryRecord>
    /** Details of those of the given products that the store sells. */
    fun skuDetails(skus: List<String>): List<SkuDetails>
    /** The purchases made when the user goes through the purchase flow for the item; null when none. */
    fun buy(item: SkuDetails): List<Purchase>?
    /** Uses up the purchase with the given token. */
    fun consume(purchaseToken: String)
}

/** No purchases, no items on sale. */
object UnpaidAnswers : BillingAnswers {
    override fun history(skuType: String) = emptyList<PurchaseHistoryRecord>()
    override fun skuDetails(skus: List<String>) = emptyList<SkuDetails>()
    override fun buy(item: SkuDetails): List<Purchase>? = null
    override fun consume(purchaseToken: String) {}
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val originalJson: String)

class Purchase(val originalJson: String, val purchaseToken: String)

class PurchaseHistoryRecord(val originalJson: String, val purchaseToken: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** The builders below build in place: newBuilder() gives the params object itself. */
class SkuDetailsParams {
    internal var skus = listOf<String>()
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(type: String) = this
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    internal var item: SkuDetails? = null
    fun setSkuDetails(skuDetails: SkuDetails) = apply { item = skuDetails }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

class ConsumeParams {
    internal var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build() = this
    companion object { fun newBuilder() = ConsumeParams() }
}

/** Every answer is delivered on the main thread, after the call returns. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    private val main = Handler(Looper.getMainLooper())
    private val ok = BillingResult(BillingResponseCode.OK)

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = true
            listener.onBillingSetupFinished(ok)
        }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        main.post { listener.onPurchaseHistoryResponse(ok, answers.history(skuType)) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post { listener.onSkuDetailsResponse(ok, answers.skuDetails(params.skus).toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post {
            val purchases = params.item?.let { answers.buy(it) }
            if (purchases == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(ok, purchases.toMutableList())
        }
        return ok
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        main.post {
            answers.consume(params.token)
            listener.onConsumeResponse(ok, params.token)
        }
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        /** Where every client's answers come from. */
        var answers: BillingAnswers = UnpaidAnswers

        fun newBuilder(context: Context) = Builder()
    }
}
