/*
 * Shows a store item received in the launching intent and sells it as a one-time Google Play
 * in-app product. The billing client is built in onCreate and connected in onResume. A successful
 * connection sets billingOk and consumes every purchase in the purchase history. Tapping buy
 * queries the product details, and the details callback opens the Play purchase sheet. The
 * purchase callback sends the token to the view model, which records it; the activity then
 * consumes the token, refreshes the screen and opens the tour details.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.store

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.tour.TourDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.user.UserDetailsActivity
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar

import org.koin.androidx.viewmodel.ext.android.viewModel

class StoreItemDetailsActivity : BaseActivity(), PurchasesUpdatedListener,
    BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Built in onCreate with this activity as purchase listener, so onResume and every billing
     * call after it find it already set.
     */
    private lateinit var billingClient: BillingClient

    private lateinit var mStoreItem: StoreItem

    private val mViewModel: StoreItemDetailsViewModel by viewModel()

    /**
     * Only ever incremented, never reset, so it counts failed setups over the activity's whole
     * life: failures one to four reconnect, and the fifth shows the error toast.
     */
    private var count_retries = 0
    /**
     * Becomes true after a setup that returns OK and false on disconnect; while it is false,
     * purchase() returns at once, so taps on buy before setup finishes do nothing.
     */
    private var billingOk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_item_details)

        // The caller must put a StoreItem under this key; if the extra is missing, the cast throws
        // and onCreate fails.
        mStoreItem = intent.getSerializableExtra("store_item") as StoreItem

        // The activity is the purchase listener, so results of launchBillingFlow arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        setupData()
        initListeners()
    }

    override fun onResume() {
        super.onResume()

        Log.w("BILLING", "onResume. Client ready: ${billingClient.isReady}")
        // Connecting only when the client is not ready keeps a return to this screen from
        // restarting a live connection.
        if (!billingClient.isReady) {
            Log.w("BILLING", "Starting connection.")
            billingClient.startConnection(this)
        }
    }

    private fun setupData() {
        val activity: FragmentActivity = this
        // Every field is read through recording?.toSwing(), so a null recording leaves these views
        // without a value.
        Glide.with(activity).load(mStoreItem.recording?.toSwing()?.largeThumbnail)
            .into(findViewById<ImageView>(R.id.iv_itemThumb))
        findViewById<TextView>(R.id.tv_itemName).text = mStoreItem.recording?.toSwing()?.title

        Glide.with(activity).load(mStoreItem.recording?.toSwing()?.largeThumbnail)
            .into(findViewById<ImageView>(R.id.iv_itemUserThumb))
        findViewById<TextView>(R.id.tv_clubName).text = mStoreItem.recording?.toSwing()?.clubType
        findViewById<TextView>(R.id.tv_itemAngle).text =
            mStoreItem.recording?.toSwing()?.videoClip?.cameraPositionName
        // toInt truncates, so an original frame rate of 239.76 is shown as "239".
        findViewById<TextView>(R.id.tv_frameRate).text =
            mStoreItem.recording?.toSwing()?.videoClip?.originalFrameRate?.toInt().toString()
        findViewById<TextView>(R.id.tv_itemPrice).text = "$ ${mStoreItem.price}"

        mStoreItem.thumbnail?.let {
            loadCircleAvatar(this, findViewById<ImageView>(R.id.iv_playerThumb), it)
        }
        findViewById<TextView>(R.id.tv_playerCreator).text =
            "${mStoreItem.playerProfileDto?.firstName} ${mStoreItem.playerProfileDto?.lastName}"
        findViewById<TextView>(R.id.tv_playerHand).text =
            "${mStoreItem.recording?.toSwing()?.hand} handed"

        // onPurchasesUpdated calls this method again after marking the item purchased, and this
        // branch then disables the buy button.
        if (mStoreItem.isAlreadyPurchased) {
            findViewById<Button>(R.id.btn_buyStoreItem).apply {
                isEnabled = false
                text = getString(R.string.purchased)
                setBackgroundResource(R.drawable.bg_action_button_disabled)
            }
        }
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_playerProfile).setOnClickListener {
            startActivity(Intent(this, UserDetailsActivity::class.java).apply {
                putExtra("store_item", mStoreItem)
            })
        }

        findViewById<Button>(R.id.btn_buyStoreItem).setOnClickListener {
            purchase()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.w(
            "BILLING",
            "onBillingSetupFinished. Result: code=${billingResult.responseCode} message=${billingResult.debugMessage}"
        )

        // Any code other than OK counts as a failure and triggers a reconnect through the same
        // listener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingOk = true
            // Runs after every successful setup, including reconnects after a disconnect.
            restore()
        } else {
            count_retries++

            if (count_retries < 5) {
                billingClient.startConnection(this)
            } else {
                Toast.makeText(
                    this, "Google In-App Purchases Error.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun restore() {
        Log.w("BILLING", "Checking for restore list.")

        // Uses the in-app purchase history and consumes each token found, so every past purchase
        // passes through consume().
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { result, list ->
            Log.w(
                "BILLING",
                "Got restore list. code=${result.responseCode} message=${result.debugMessage}"
            )

            // A non-OK result or a null list is only logged.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                Log.w("BILLING", "Response OK. List count = ${list.size}")

                list.forEach {
                    Log.w("BILLING", "Found purchase: ${it.originalJson}")
                    consume(it.purchaseToken)
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.w("BILLING", "onBillingServiceDisconnected.")
        billingOk = false
    }

    private fun purchase() {
        if (!billingOk) {
            return
        }

        // The product id is a fixed prefix plus the item id, so id 42 queries
        // "com.swingcatalyst.app.tourswing.42"; the answer arrives in onSkuDetailsResponse.
        billingClient.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(
                    mutableListOf<String>().apply {
                        add("com.swingcatalyst.app.tourswing.${mStoreItem.id}")
                    }
                )
                .setType(BillingClient.SkuType.INAPP).build(),
            this@StoreItemDetailsActivity
        )
    }

    override fun onSkuDetailsResponse(
        billingResult: BillingResult?,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        Log.w(
            "BILLING",
            "onSkuDetailsResponse. " +
                    "Result: code=${billingResult?.responseCode} message=${billingResult?.debugMessage}"
        )

        // A non-OK result or a null list is dropped without any message; only an empty list shows
        // the toast.
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            if (skuDetailsList.isNotEmpty()) {
                // Only one product id was queried, so the first entry is the one used.
                val myItem = skuDetailsList[0]

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(myItem)
                    .build()

                billingClient.launchBillingFlow(this@StoreItemDetailsActivity, billingFlowParams)
            } else {
                Toast.makeText(
                    this@StoreItemDetailsActivity,
                    "There is a problem with this item on store. " +
                            "Please contact our support service about this issue.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        Log.w(
            "BILLING",
            "onPurchaseUpdated. Response code=${billingResult?.responseCode}" +
                    " message=${billingResult?.debugMessage}"
        )

        // Only the first purchase in the list is logged and sent on.
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.w(
                "BILLING",
                "Purchase: ${purchases[0].originalJson}"
            )

            val token = purchases[0].purchaseToken

            // The view model records the item id and token; the first callback handles success and
            // the second handles errors.
            mViewModel.purchaseStoreItem(
                mStoreItem.id,
                token
            ).observe(this@StoreItemDetailsActivity,
                SObserver({
                    // Setting the flag before setupData makes the refresh disable the buy button.
                    mStoreItem.isAlreadyPurchased = true
                    setupData()

                    consume(token)

                    gotoDetails()
                }, {
                    handleError(it)

                    // For error code 0 the token is not consumed here.
                    if (it.code != 0) {
                        consume(token)
                    }
                })
            )
        }
    }

    private fun gotoDetails() {
        startActivity(
            Intent(this, TourDetailsActivity::class.java).apply {
                // Needs a non-null recording; a null one throws here.
                putExtra("swing", mStoreItem.recording!!.toSwing())
            }
        )
    }

    /**
     * Consumption is asynchronous, and its result is only logged and never retried.
     */
    private fun consume(token: String) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build()

        billingClient.consumeAsync(consumeParams,
            ConsumeResponseListener { billingResult, _ ->
                Log.w(
                    "BILLING",
                    "Consumed success: code=${billingResult.responseCode} data=${billingResult.debugMessage}"
                )
            }
        )
    }

    companion object {
        const val EXTRA_STORE_ITEM = "store_item"
        const val RETRY_COUNT = 5
    }
}
