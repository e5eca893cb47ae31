/*
 * Tests the message details screen for each message type. The screen is opened either from the
 * inbox tab or directly with a Message loaded through MessageRepository.getInboxMessage. Helpers
 * read the screen's views and take the next activity start from the application's queue. A discard
 * is checked by the screen finishing, a Success toast, and the repository then answering 404 for
 * that message. The user's swing list from SwingRepository shows whether accepting a shared swing
 * added server swing 150.
 */
package com.rallarel.SwingCatalyst.inbox

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.Message
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.screen.details.inbox.MessageDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.store.StoreItemDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A message's details for each message type: 0 shared swing, 1 store item, 2 link, 3 text. */
class MessageDetailsTest : AppTest() {

    /**
     * Loads a message by id and type, sending the id as a string, and waits for the result, which
     * carries either data or an error.
     */
    private fun message(id: Long, type: Int) =
        koin<MessageRepository>().getInboxMessage(id.toString(), type).await()

    /**
     * Server ids of the first page (0) of the user's swings, used to see whether swing 150 has
     * been added.
     */
    private fun mySwingIds() =
        koin<SwingRepository>().getServerSwingList(0).await().data!!.data.map { it.swingServerId }

    private fun open(message: Message) =
        launch(MessageDetailsActivity::class.java, Intent().putExtra(MessageDetailsActivity.EXTRA_MESSAGE, message))

    private fun MessageDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MessageDetailsActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Takes one start off the application's queue, waiting until there is one.
     */
    private fun nextStart(): Intent {
        var next: Intent? = null
        waitFor("an activity start") { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * A discard must close the screen, show a Success toast and delete the message, so that
     * loading it again fails with 404.
     */
    private fun discardedWithSuccess(details: MessageDetailsActivity, id: Long, type: Int) {
        details.findViewById<View>(R.id.btnDiscard).performClick()
        waitFor("the discard") { details.isFinishing }
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertEquals(404, message(id, type).error!!.code)
    }

    @Test
    fun fromTheInboxTabASharedSwingIsReadAndAdded() {
        signIn()
        val home = launch(HomeActivity::class.java)
        // Drops the Capture start that a fresh Home makes, so the later starts come only from this
        // screen.
        shadowOf(app).clearNextStartedActivities()
        // Setting the selected item runs the navigation listener in the same way a tap does.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_inbox
        fun list() = home.findViewById<RecyclerView>(R.id.rv_inbox)
        // The list is looked up on every check because the inbox view exists only once the tab's
        // fragment is created. childCount counts only the rows that are laid out.
        waitFor("the inbox") { (list()?.childCount ?: 0) > 0 }
        list().getChildAt(0).performClick()

        val details = launchNext() as MessageDetailsActivity
        assertEquals("Anna Berg", details.text(R.id.tvUserName))
        waitFor("the shared swing") { details.text(R.id.tvSwingName) == "Anna's driver" }
        assertEquals("06/10/2024", details.text(R.id.tvSwingDate))
        // Opening the message marks it read without any further action; the test waits for that to
        // reach the repository.
        waitFor("the message marked read") { message(1, 0).data!!.markedAsReadByRecipient }
        // Before Add is pressed, swing 150 is not among the user's swings.
        assertFalse(150L in mySwingIds())

        details.findViewById<View>(R.id.btnAdd).performClick()
        val next = nextStart()
        assertEquals(SwingDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(150L, (next.getSerializableExtra("swing") as Swing).swingServerId)
        // The swing screen is asked to download the added swing, and the details screen closes.
        assertTrue(next.getBooleanExtra("download", false))
        assertTrue(details.isFinishing)
        assertTrue(150L in mySwingIds())
    }

    @Test
    fun discardingASharedSwingRefusesIt() {
        signIn()
        val details = open(message(1, 0).data!!)
        waitFor("the shared swing") { details.text(R.id.tvSwingName) == "Anna's driver" }
        discardedWithSuccess(details, 1, 0)
        // Discarding a shared swing does not add it to the user's swings.
        assertFalse(150L in mySwingIds())
    }

    @Test
    fun aStoreItemMessageFromTheTeamOpensTheItem() {
        signIn()
        val details = open(message(2, 1).data!!)
        assertEquals("The Swing Catalyst team", details.text(R.id.tvUserName))
        // A store item message turns the Add button into OPEN and hides the add label.
        assertEquals("OPEN", details.text(R.id.btnAdd))
        assertFalse(details.shows(R.id.tvAddLabel))
        waitFor("the store item") { details.text(R.id.tvSwingName) == "Pro swing 5" }
        waitFor("the message marked read") { message(2, 1).data!!.markedAsReadByRecipient }

        details.findViewById<View>(R.id.btnAdd).performClick()
        val next = nextStart()
        assertEquals(StoreItemDetailsActivity::class.java.name, next.component!!.className)
        // OPEN passes the loaded store item, id 5, to the store item screen.
        assertEquals(5, (next.getSerializableExtra("store_item") as StoreItem).id)
    }

    @Test
    fun whatFailedToLoadIsNotOpened() {
        signIn()
        // The store item is no longer there: OPEN opens nothing.
        val tour = open(message(2, 1).data!!.copy(storeItemId = 99))
        // A failed load shows a toast; only its presence is checked, not its text.
        waitFor("the failed store item") { ShadowToast.getTextOfLatestToast() != null }
        tour.findViewById<View>(R.id.btnAdd).performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        // The shared swing did not load, yet adding it succeeds: the screen closes with nothing to open.
        ShadowToast.reset()
        val details = open(message(1, 0).data!!.copy(attachedRecordingId = 999))
        waitFor("the failed swing") { ShadowToast.getTextOfLatestToast() != null }
        details.findViewById<View>(R.id.btnAdd).performClick()
        waitFor("the add") { details.isFinishing }
        assertNull(shadowOf(app).nextStartedActivity)
        // Adding goes by the message, not by the failed load, so swing 150 still joins the user's
        // swings.
        assertTrue(150L in mySwingIds())
    }

    @Test
    fun aLinkMessageOpensAnHttpLinkAndRefusesOthers() {
        signIn()
        val link = message(3, 2).data!!
        val details = open(link)
        // A link message hides the swing info block.
        assertFalse(details.shows(R.id.llSwingInfo))
        details.findViewById<View>(R.id.btnAdd).performClick()
        val view = nextStart()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.example.com/tempo-tips", view.dataString)

        // Two messages whose links are refused: message 4, and a copy of message 3 with no link.
        // Each shows its own error toast and starts nothing.
        for ((message, error) in listOf(message(4, 2).data!! to "Error: wrong URL format",
                link.copy(externalLink = null) to "Error: No link in message")) {
            open(message).findViewById<View>(R.id.btnAdd).performClick()
            assertEquals(error, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun aTextMessageShowsItsTextAndIsDiscarded() {
        signIn()
        val details = open(message(5, 3).data!!)
        // Only the start of the text is checked.
        assertTrue(details.text(R.id.tvComment).startsWith("Welcome to Swing Catalyst!"))
        assertEquals("The Swing Catalyst team", details.text(R.id.tvUserName))
        // A text message shows no action button and no swing info.
        assertFalse(details.shows(R.id.btnAdd))
        assertFalse(details.shows(R.id.llSwingInfo))
        discardedWithSuccess(details, 5, 3)
    }
}
