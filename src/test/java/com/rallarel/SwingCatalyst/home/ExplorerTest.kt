/*
 * Drives the Explorer pages of HomeActivity against the stub backend. These are the swings page,
 * which merges swings saved on the device with the user's server swings, and the paged lessons and
 * tour swings pages. Local swings are saved through the repository, and each test waits for the
 * list to rebuild before reading rows and the intents a tap starts. Backend request counts check
 * that paging and local changes ask the server only once. Choose mode is switched on with an
 * intent extra and returns the picked swing as the activity result.
 */
package com.rallarel.SwingCatalyst.home

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.VideoClip
import com.rallarel.SwingCatalyst.presentation.screen.details.lesson.LessonDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.tour.TourDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons.LessonsFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings.SwingsFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours.ToursFragment
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Explorer's pages: the user's swings (local and server), lessons and tour swings. */
class ExplorerTest : HomeBase() {

    /**
     * The signed-in user's server swings, in the order the swings page lists them.
     */
    private val server = listOf("Driver at the range", "7 iron face on", "Anna's wedge drill", "Pitching practice", "Hybrid off the tee")

    /** A swing recorded on this device (between server swings 101 and 102), not uploaded, as Capture saves it. */
    private fun saveLocalSwing() = Swing(title = "Local swing", recordedDateTime = "2024-06-09T10:00:00.000",
            videoClip = VideoClip(tempUri = File.createTempFile("swing", ".mp4").path)).also {
        // The stored user is set as creator, so the swing counts as the signed-in user's own.
        it.creator = koin<PreferencesRepository>().user
        koin<SwingRepository>().saveSwing(it)
    }

    @Test
    fun swingsMergeLocalAndServerNewestFirstAndOpenDetailsOrPlayback() {
        val home = openHome()
        saveLocalSwing()
        val list = home.page(SwingsFragment::class.java)
        // The adapter holds one item more than the titles. Here that is six swings (five server,
        // one local), which the texts check below confirms, plus one.
        waitFor("the merged list") { list.adapter!!.itemCount == 7 }
        assertEquals(listOf(server[0], "Local swing") + server.drop(1), list.texts())
        assertEquals("John Carter", list.text(0, R.id.tv_itemCreator))
        // Row 3 holds the third server swing, which is marked as shared to this user.
        assertEquals(View.VISIBLE, list.row(3).findViewById<View>(R.id.iv_sharedToMe).visibility)

        list.row(0).findViewById<View>(R.id.cv_container).performClick()
        // Tapping the card opens details with the server swing.
        assertEquals(101L, (started(SwingDetailsActivity::class.java).getSerializableExtra("swing") as Swing).swingServerId)
        list.row(1).findViewById<View>(R.id.iv_itemThumb).performClick()
        // Tapping the thumbnail opens playback instead of details.
        assertEquals("Local swing", (started(PlaybackActivity::class.java).getSerializableExtra("uri") as Swing).title)

        // Deleted on the server: pulling to refresh drops it.
        assertTrue(koin<SwingRepository>().deleteServerSwing("104").await().data!!)
        val refresh = (list.parent as SwipeRefreshLayout).apply { pull() }
        // After the delete there are five swings plus the extra item. subList(1, 4) keeps
        // server[1] to server[3].
        waitFor("the refreshed list") { list.adapter!!.itemCount == 6 && !refresh.isRefreshing }
        assertEquals(listOf(server[0], "Local swing") + server.subList(1, 4), list.texts())

        // However often the list has loaded, a local change asks the server for its swings once.
        val before = backend.requests()
        saveLocalSwing()
        waitFor("the new local swing") { list.adapter!!.itemCount == 7 }
        // Lets pending work run a while longer, so any extra request would still be counted.
        settle(500)
        // Exactly one new request for all the reloads caused by the new local swing.
        assertEquals(1, backend.requests() - before)
    }

    @Test
    fun inChooseModeATapReturnsTheSwingToTheCaller() {
        val home = openHome(intent = Intent().putExtra(HomeActivity.EXTRA_CHOOSE_VIDEO, true))
        saveLocalSwing()
        // Choose mode hides the bottom navigation.
        assertEquals(View.GONE, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility)
        val list = home.page(SwingsFragment::class.java)
        // Server swings whose video is not on the device are left out.
        waitFor("the local swing") { list.texts() == listOf("Local swing") }
        list.row(0).findViewById<View>(R.id.iv_itemThumb).performClick()
        assertTrue(home.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(home).resultCode)
        // The picked swing goes back under the "video" extra, with RESULT_OK.
        assertEquals("Local swing", (shadowOf(home).resultIntent.getSerializableExtra("video") as Swing).title)
    }

    @Test
    fun inChooseModeLessonsAndTourSwingsPageOnScroll() {
        signIn()
        // Every lesson and tour swing has its video on the device.
        val swings = koin<SwingRepository>()
        val assets = koin<AssetRepository>()
        // Offsets 0 and 30 fetch both pages of each list. A file is written at each item's video
        // path, so choose mode finds every item's video on the device.
        listOf(0, 30).flatMap { swings.getLessonsList(it).await().data!!.data + swings.getTourSwingList(it).await().data!!.data }
            .forEach { assets.getSwingVideoFile(it).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(0)) }
        val home = openHome(intent = Intent().putExtra(HomeActivity.EXTRA_CHOOSE_VIDEO, true))
        for ((page, titles) in listOf(LessonsFragment::class.java to (1..35).map { "Lesson $it" },
                ToursFragment::class.java to (1..33).map { "Tour swing $it" })) {
            val list = home.page(page)
            // The first page holds 30 items plus the extra one.
            assertEquals(31, list.adapter!!.itemCount)
            list.scrollToEnd()
            // Done when all 35 lessons or 33 tour swings are loaded, plus the extra item.
            waitFor("${page.simpleName} page 2") { list.adapter!!.itemCount == titles.size + 1 }
            assertEquals(titles, list.texts())
        }
    }

    @Test
    fun withNothingToListThePagesShowTheirEmptyMessages() {
        // Mark has no swings and no lessons.
        val home = openHome("mark@example.com", "password5")
        for ((page, text) in listOf(SwingsFragment::class.java to R.string.explorer_empty_swings_message,
                LessonsFragment::class.java to R.string.explorer_empty_lessons_message)) {
            // Finds the single top-level fragment that hosts child pages, then the page of the
            // requested class among its children.
            val view = home.supportFragmentManager.fragments.single { it.childFragmentManager.fragments.isNotEmpty() }
                .childFragmentManager.fragments.single { page.isInstance(it) }.requireView()
            waitFor("${page.simpleName}'s empty message") { view.findViewById<View>(R.id.container_emptyMessage).visibility == View.VISIBLE }
            assertEquals(app.getString(text), view.findViewById<android.widget.TextView>(R.id.tv_emptyMessage).text.toString())
        }
    }

    @Test
    fun lessonsPageOnScrollWithNoPageTwiceOrSkippedAndRefreshStartsOver() {
        val home = openHome()
        val list = home.page(LessonsFragment::class.java)
        val all = (1..35).map { "Lesson $it" }
        // The first page holds lessons 1 to 30.
        assertEquals(all.take(30), list.texts())
        // The user flings on to the end: scroll events go on while page 2 loads, yet it is asked for once.
        list.row(20)
        // Requests are counted from here, after the first page has loaded.
        val before = backend.requests()
        // Ten scrolls of 200 pixels keep firing scroll events while page 2 is loading.
        repeat(10) { list.scrollBy(0, 200) }
        waitFor("page 2") { list.adapter!!.itemCount == 36 }
        list.scrollToEnd()
        // One request for page 2, despite the ten scrolls and the scroll to the end.
        assertEquals(1, backend.requests() - before)
        // The empty message stays hidden once there are rows.
        assertEquals(View.GONE, (list.parent.parent as View).findViewById<View>(R.id.container_emptyMessage).visibility)
        assertEquals(all, list.texts())

        (list.parent as SwipeRefreshLayout).pull()
        // Refresh drops page 2 and goes back to 30 lessons plus the extra item.
        waitFor("the first page again") { list.adapter!!.itemCount == 31 }
        list.scrollToEnd()
        waitFor("page 2 again") { list.adapter!!.itemCount == 36 }
        assertEquals(all, list.texts())

        list.row(0).findViewById<View>(R.id.cv_container).performClick()
        assertEquals("Lesson 1", (started(LessonDetailsActivity::class.java).getSerializableExtra("swing") as Swing).title)
    }

    @Test
    fun tourSwingsPageWithClubNamesAndOpenTourDetails() {
        val home = openHome()
        val list = home.page(ToursFragment::class.java)
        assertEquals(31, list.adapter!!.itemCount)
        list.scrollToEnd()
        waitFor("page 2") { list.adapter!!.itemCount == 34 }
        assertEquals((1..33).map { "Tour swing $it" }, list.texts())
        // Tour swing n has club code 1 + (n-1) % 14: clubs.json names them.
        val clubs = koin<AssetRepository>()
        // Tour swings 1 to 3 have codes 1, 2 and 3, named Driver, 3 Wood and 5 Wood.
        assertEquals(listOf("Driver", "3 Wood", "5 Wood"), (0..2).map { list.text(it, R.id.tv_itemCreator) })
        // Tour swing 14 has code 1 + 13 % 14 = 14. Its name is taken from the repository rather
        // than written out.
        assertEquals(clubs.getClubNameById(14), list.text(13, R.id.tv_itemCreator))
        // In a tour row, the date field shows the camera angle and hand; this is tour swing 2.
        assertEquals("Face On Right", list.text(1, R.id.tv_itemDate))

        list.row(0).findViewById<View>(R.id.cv_container).performClick()
        // Tapping a tour row opens tour details with that swing.
        assertEquals("Tour swing 1", (started(TourDetailsActivity::class.java).getSerializableExtra("swing") as Swing).title)
    }
}
