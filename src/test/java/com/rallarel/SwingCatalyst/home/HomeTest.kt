/*
 * Tests the Home screen with the helpers from HomeBase: each test signs in, launches HomeActivity,
 * taps bottom navigation items and then reads the fragments, lists, badge, toasts and activity
 * starts that follow. Lists are read through their own adapters, and each read waits with waitFor
 * because loads finish after the tap returns. Activity starts come from Robolectric's queues, and
 * reading a start removes it from its queue. One test drives Home through its own controller to
 * replay a return from Capture. The expected counts and texts (2 unread, 6 messages, 31 and then
 * 33 grid rows) come from what the shared backend holds.
 */
package com.rallarel.SwingCatalyst.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.model.Message
import com.rallarel.SwingCatalyst.presentation.screen.capture.CaptureActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.inbox.MessageDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.store.StoreItemDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.LoaderViewHolder
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.ExplorerFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox.InboxFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.store.StoreItemsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Home: its tabs, Capture, the inbox badge and list, the device token, a message from a notification. */
class HomeTest : HomeBase() {

    /**
     * The fragments are compared with assertSame, so a tab switch that builds a new fragment fails
     * even when the right screen shows.
     */
    @Test
    fun tabsKeepTheirFragmentsAndCaptureReturnsToExplorer() {
        signIn()
        // Home's own controller, to pass it through Android's order on return from Capture.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        try {
            val home = controller.get()
            val nav = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            // A fresh Home starts Capture for a result by itself. Reading that start here also
            // removes it from the activity's queue, so the later read finds only the start made by
            // the Capture tap.
            val capture = shadowOf(home).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, capture.intent.component!!.className)
            // When Capture is started on launch, Explorer stays selected, whereas a tapped Capture
            // selects its own item, as checked below.
            assertEquals(R.id.action_explorer, nav.selectedItemId)
            val fragments = home.supportFragmentManager
            val explorer = fragments.fragments.filterIsInstance<ExplorerFragment>().single()
            assertTrue(explorer.isVisible)

            home.tap(R.id.action_inbox)
            val inbox = fragments.fragments.filterIsInstance<InboxFragment>().single()
            assertTrue(inbox.isVisible)
            assertTrue(explorer.isHidden)
            home.tap(R.id.action_store)
            assertTrue(fragments.fragments.filterIsInstance<StoreItemsFragment>().single().isVisible)
            home.tap(R.id.action_explorer)
            // Each tab keeps its fragment: the same ones, hidden, not made again.
            assertSame(explorer, fragments.fragments.filterIsInstance<ExplorerFragment>().single())
            assertTrue(explorer.isVisible)
            assertSame(inbox, fragments.fragments.filterIsInstance<InboxFragment>().single())
            assertTrue(inbox.isHidden)

            home.tap(R.id.action_capture)
            val again = shadowOf(home).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, again.intent.component!!.className)
            assertEquals(R.id.action_capture, nav.selectedItemId)
            // Back from Capture, Android hands the stopped Home the result, then restarts it.
            controller.pause().saveInstanceState(Bundle()).stop()
            // RESULT_CANCELED with no data: even a cancelled Capture must switch the selection
            // back to Explorer.
            shadowOf(home).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
            controller.restart().resume()
            // settle lets the work posted by the result and by the restart run before the
            // selection and the visibility are read.
            settle(300)
            assertEquals(R.id.action_explorer, nav.selectedItemId)
            assertTrue(explorer.isVisible)

            // At a tab's root, back leaves Home.
            home.onBackPressed()
            assertTrue(home.isFinishing)
        } finally {
            // Tears the activity down even when an assertion fails; pause and stop come first, in
            // Android's order.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun captureShowsTheStorageToastOnlyWhenBothDisksAreFull() {
        // 2 of 100 blocks free: more than 95% full. One full disk does not stop Capture.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 2, 2)
        val home = openHome()
        assertNotNull(shadowOf(home).nextStartedActivityForResult)
        // The external storage directory now reports the same 2 free blocks of 100, so both disks
        // are over the limit.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 2, 2)
        home.tap(R.id.action_capture)
        // A null here means Capture was not started at all; the tap showed the toast below
        // instead.
        assertNull(shadowOf(home).nextStartedActivityForResult)
        assertEquals("Device internal storage is more than 95% full", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theInboxBadgeShowsTheUnreadCountAndHidesAtZero() {
        val home = openHome()
        val badge = home.findViewById<TextView>(R.id.badge)
        // The unread count arrives after Home opens, so the test waits for the badge to show
        // before reading it.
        waitFor("the badge") { badge.visibility == View.VISIBLE }
        assertEquals("2", badge.text.toString())
        // Read elsewhere: the inbox list reports no unread message, and the badge follows it.
        val messages = koin<MessageRepository>()
        // Messages 1 and 2 are marked read through the repository, not through the screen, and
        // each call is awaited before the tab is tapped.
        messages.markAsRead("1", 0).await()
        messages.markAsRead("2", 1).await()
        home.tap(R.id.action_inbox)
        waitFor("the badge to hide") { badge.visibility == View.GONE }
    }

    @Test
    fun homeSendsTheDeviceToken() {
        openHome()
        // Task.result throws unless the task has finished, so the token must be ready by the time
        // Home has opened.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The registration is keyed by the device id. waitFor covers an upload that ends after
        // Home opens, and the email ties the registration to the signed-in user.
        waitFor("the token") { backend.devices()["robolectric-device"]?.firebaseToken == token }
        assertEquals("john@example.com", backend.devices()["robolectric-device"]!!.email)
    }

    @Test
    fun theInboxTabListsTheMessagesAndOpensOne() {
        val home = openHome()
        home.tap(R.id.action_inbox)
        val inbox = home.supportFragmentManager.fragments.filterIsInstance<InboxFragment>().single()
        val list = inbox.requireView().findViewById<RecyclerView>(R.id.rv_inbox)
        // The test waits for exactly six rows, so a partial or an over-full list never satisfies
        // it and times out.
        waitFor("the messages") { list.adapter!!.itemCount == 6 }
        assertEquals("Anna's driver", list.text(0, R.id.tv_title))
        assertEquals("Anna Berg", list.text(0, R.id.tv_sender))
        assertEquals("Welcome", list.text(5, R.id.tv_title))
        // row lays the second message out on screen before the click. started skips the Capture
        // start that opening Home made.
        list.row(1).performClick()
        val message = started(MessageDetailsActivity::class.java).getSerializableExtra("message") as Message
        assertEquals(2L, message.messageId)
    }

    @Test
    fun openedFromANotificationHomeOpensTheMessage() {
        val intent = Intent().putExtra("key_message_id", "3").putExtra("key_message_type", "2")
        val home = openHome(intent = intent)
        val message = started(MessageDetailsActivity::class.java).getSerializableExtra("message") as Message
        assertEquals("Five tips for a better tempo", message.title)
        // The message is the first start: Capture did not open.
        assertEquals(MessageDetailsActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun theStoreTabPagesItsGridAndOpensAnItem() {
        val home = openHome()
        home.tap(R.id.action_store)
        val store = home.supportFragmentManager.fragments.filterIsInstance<StoreItemsFragment>().single()
        val grid = store.requireView().findViewById<RecyclerView>(R.id.rv_store)
        // 31 rows are a first page of 30 items plus the trailing loader row.
        waitFor("the first page") { grid.adapter!!.itemCount == 31 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // Store item n is a swing of Erik (odd n) or Sofia (even n), priced 1.99, 2.99, 4.99 in turn.
        assertEquals("$ 2.99", grid.text(1, R.id.tv_itemPrice))
        // A full page: more may come, and the loader row follows the items.
        assertTrue(grid.adapter!!.run { createViewHolder(grid, getItemViewType(30)) } is LoaderViewHolder)
        // The request count before scrolling, so that loading page 2 can be shown to cost exactly
        // one request.
        val before = backend.requests()
        grid.scrollToEnd()
        // 33 rows are 32 items plus the loader row, so page 2 brought only 2 items.
        waitFor("page 2") { grid.adapter!!.itemCount == 33 }
        // Scrolling to the end again after that short page must not ask for a third page, which
        // the request count of one below confirms.
        grid.scrollToEnd()
        assertEquals(1, backend.requests() - before)
        // texts leaves out the trailing row, so it reads positions 0 to 31, which are the 32
        // items.
        assertEquals((1..32).map { if (it % 2 == 1) "Erik Lund" else "Sofia Reyes" }, grid.texts(R.id.tv_itemCreator))

        grid.row(0).findViewById<View>(R.id.cv_container).performClick()
        // The first grid cell opens store item 1, which is passed whole as a serializable extra.
        assertEquals(1, (started(StoreItemDetailsActivity::class.java).getSerializableExtra("store_item") as StoreItem).id)

        // The tab's view made again (detached, then attached): its new grid pages from the first item.
        home.supportFragmentManager.beginTransaction().detach(store).commitNow()
        home.supportFragmentManager.beginTransaction().attach(store).commitNow()
        // The view is looked up again because attach builds a new one, and the earlier reference
        // still points at the old grid.
        val again = store.requireView().findViewById<RecyclerView>(R.id.rv_store)
        waitFor("the first page again") { again.adapter!!.itemCount == 31 }
        again.scrollToEnd()
        waitFor("page 2 again") { again.adapter!!.itemCount == 33 }
        assertEquals((1..32).map { if (it % 2 == 1) "Erik Lund" else "Sofia Reyes" }, again.texts(R.id.tv_itemCreator))
    }
}
