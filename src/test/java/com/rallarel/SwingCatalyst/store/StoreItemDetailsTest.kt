/*
 * Covers the store item details screen: reaching it from Home's store tab, opening the item's
 * player, and buying it through the billing client. Items are fetched from the SwingRepository and
 * passed to the screen as the "store_item" extra; the same fetch is repeated after a purchase to
 * read the stored purchase flag. The billing client's answers are a global hook: a test may
 * install PaidAnswers, and the After method puts UnpaidAnswers back so no other test inherits a
 * paying store.
 */
package com.rallarel.SwingCatalyst.store

import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingAnswers
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.UnpaidAnswers
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.screen.details.store.StoreItemDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.tour.TourDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.user.UserDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A store item's details, its player's profile and buying it through Play Billing. */
class StoreItemDetailsTest : AppTest() {

    @After
    fun unpaid() {
        BillingClient.answers = UnpaidAnswers
    }

    /**
     * Blocks on the repository call and fails if it returned no data; a fresh call each time reads
     * the current purchase state.
     */
    private fun item(id: Long): StoreItem = koin<SwingRepository>().getStoreItemById(id).await().data!!

    private fun open(id: Long) = launch(StoreItemDetailsActivity::class.java,
        android.content.Intent().putExtra("store_item", item(id)))

    private fun StoreItemDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fromTheStoreTabTheItemAndItsPlayerShow() {
        signIn()
        val home = launch(HomeActivity::class.java)
        shadowOf(app).clearNextStartedActivities()
        // Choosing the store item in the bottom navigation shows the store list.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_store
        // Looked up again on each poll, since the list may not exist yet when waiting starts.
        fun list() = home.findViewById<RecyclerView>(R.id.rv_store)
        waitFor("the store list") { (list()?.childCount ?: 0) > 0 }
        list().getChildAt(0).findViewById<CardView>(R.id.cv_container).performClick()

        val details = launchNext() as StoreItemDetailsActivity
        assertEquals("Pro swing 1", details.text(R.id.tv_itemName))
        assertEquals("Driver", details.text(R.id.tv_clubName))
        assertEquals("Down The Line", details.text(R.id.tv_itemAngle))
        assertEquals("30", details.text(R.id.tv_frameRate))
        assertEquals("$ 1.99", details.text(R.id.tv_itemPrice))
        assertEquals("Erik Lund", details.text(R.id.tv_playerCreator))
        assertEquals("Right handed", details.text(R.id.tv_playerHand))
        assertTrue(details.findViewById<Button>(R.id.btn_buyStoreItem).isEnabled)
        // The placeholder is a shape; the player's avatar arrives as a bitmap.
        waitFor("the avatar") { details.findViewById<ImageView>(R.id.iv_playerThumb).drawable is BitmapDrawable }

        details.findViewById<TextView>(R.id.tv_playerProfile).performClick()
        val player = launchNext() as UserDetailsActivity
        fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
        assertEquals("Erik Lund", text(R.id.tv_playerCreator))
        assertEquals("186.0 cm", text(R.id.tv_height))
        assertEquals("86.0 kg", text(R.id.tv_weight))
        assertEquals("08/21/1990", text(R.id.tv_birthday))
        assertTrue(text(R.id.tv_playerDescription).startsWith("Three-time winner"))
        waitFor("the avatar") { player.findViewById<ImageView>(R.id.iv_playerThumb).drawable is BitmapDrawable }
    }

    @Test
    fun anItemAlreadyBoughtCannotBeBoughtAgain() {
        signIn()
        // Item 3 is one the signed-in user already owns, so its buy button is disabled and
        // labelled Purchased.
        val button = open(3).findViewById<Button>(R.id.btn_buyStoreItem)
        assertFalse(button.isEnabled)
        assertEquals("Purchased", button.text.toString())
    }

    @Test
    fun theStoreAnswersUnpaidSoNothingIsBought() {
        signIn()
        val details = open(1)
        // Lets the screen's pending work finish before the click.
        settle(200)
        details.findViewById<Button>(R.id.btn_buyStoreItem).performClick()
        waitFor("the store's answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("There is a problem with this item on store. Please contact our support service about this issue.",
            ShadowToast.getTextOfLatestToast())
        settle(300)
        // The item is still not purchased, and no screen was opened.
        assertFalse(item(1).isAlreadyPurchased)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** A store that sells every item asked for and records what it is asked. */
    private class PaidAnswers : BillingAnswers {
        /**
         * SKU ids passed to skuDetails, in the order asked.
         */
        val asked = mutableListOf<String>()
        /**
         * Purchase tokens passed to consume.
         */
        val consumed = mutableListOf<String>()
        override fun history(skuType: String) = emptyList<PurchaseHistoryRecord>()
        /**
         * Each SKU asked for is recorded and answered with details that carry only its product id.
         */
        override fun skuDetails(skus: List<String>) = skus.map { asked += it; SkuDetails("""{"productId":"$it"}""") }
        /**
         * Every purchase succeeds with one purchase carrying a fixed token.
         */
        override fun buy(item: SkuDetails) = listOf(Purchase(item.originalJson, "token-of-the-purchase"))
        override fun consume(purchaseToken: String) { consumed += purchaseToken }
    }

    @Test
    fun aPaidPurchaseIsRecordedConsumedAndOpensTheTour() {
        val store = PaidAnswers().also { BillingClient.answers = it }
        signIn()
        val details = open(1)
        settle(200)
        val button = details.findViewById<Button>(R.id.btn_buyStoreItem)
        button.performClick()

        val next = waitForStart()
        assertEquals(TourDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("Pro swing 1", (next.getSerializableExtra("swing") as Swing).title)
        // Exactly one SKU was asked for, built from the item's id.
        assertEquals(listOf("com.swingcatalyst.app.tourswing.1"), store.asked)
        waitFor("the token's consumption") { store.consumed == listOf("token-of-the-purchase") }
        // The purchase is now recorded in the repository and the button is disabled with the
        // Purchased label.
        assertTrue(item(1).isAlreadyPurchased)
        assertFalse(button.isEnabled)
        assertEquals("Purchased", button.text.toString())
    }

    /**
     * Polls for a started activity and keeps it, because each nextStartedActivity call removes the
     * intent it returns.
     */
    private fun waitForStart(): android.content.Intent {
        var next: android.content.Intent? = null
        waitFor("an activity start") { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }
}
