/*
 * Runs the swing details screen and the screens it opens under Robolectric, signed in against the
 * stub backend. The tests check that edits reach Room, that uploads and downloads move the video
 * files, that deletes reach Room or the backend, and that sharing opens the right chooser, dialog
 * or screen. The small Activity extensions read text, click and read visibility by view id.
 * Results from a screen started for a result are handed back by hand with receiveResult. Started
 * intents are caught with launchNext or nextStarted, so each step runs in the order a user would
 * take.
 */
package com.rallarel.SwingCatalyst.details

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.screen.club.ClubActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.lesson.LessonDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings.SwingsFragment
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchActivity
import com.rallarel.SwingCatalyst.presentation.screen.share.ShareActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Swing details: edit, club, upload, download, delete, share; search users and share to one. */
class SwingDetailsTest : DetailsTestBase() {

    /**
     * Opens the details screen directly, skipping Explorer, with the swing passed as the "swing"
     * extra.
     */
    private fun details(swing: Swing) = launch(SwingDetailsActivity::class.java, Intent().putExtra("swing", swing))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility

    @Test
    fun editingASwingAndPickingAClubIsSavedToRoomAndShownInTheList() {
        signIn()
        localSwing("Range session")
        val details = openFromExplorer(SwingsFragment::class.java, "Range session")
        // Save stays hidden while nothing has been edited.
        assertEquals(View.GONE, details.shown(R.id.tv_saveChanges))
        // A blank title shows Save, but saving keeps the old title.
        details.findViewById<EditText>(R.id.et_itemName).setText(" ")
        details.findViewById<EditText>(R.id.et_itemComment).setText("Better tempo")
        assertEquals(View.VISIBLE, details.shown(R.id.tv_saveChanges))
        details.tap(R.id.tv_saveChanges)
        // Only the comment reaches Room. The blank title is dropped and the old title stays, as
        // the next assertion shows.
        waitFor("the saved comment") { roomSwings().single().comment == "Better tempo" }
        assertEquals("Range session", roomSwings().single().title)

        details.findViewById<EditText>(R.id.et_itemName).setText("Range session, left")
        // The left-hand choice is stored below as hand "Left".
        details.tap(R.id.rb_left)
        details.tap(R.id.ll_containerClub)
        val clubs = launchNext() as ClubActivity
        val list = clubs.findViewById<RecyclerView>(R.id.rv_clubs)
        // Waits for enough rows to be bound that the first three rows and the Hybrid row can all
        // be read.
        waitFor("the clubs") { list.childCount > 5 }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val name = { row: View -> row.findViewById<TextView>(R.id.tv_clubName).text.toString() }
        assertEquals(listOf("Unknown", "Driver", "3 Wood"), rows.take(3).map(name))
        // Only the swing's current club, Driver, has its indicator visible.
        assertEquals(listOf("Driver"), rows.filter { it.findViewById<View>(R.id.indicator).visibility == View.VISIBLE }.map(name))
        rows.first { name(it) == "Hybrid" }.performClick()
        assertTrue(clubs.isFinishing)
        // Robolectric does not deliver the result on its own. The finished club screen's result
        // code and intent are handed back to details, which then shows the picked club.
        shadowOf(details).receiveResult(clubs.intent, shadowOf(clubs).resultCode, shadowOf(clubs).resultIntent)
        assertEquals("Hybrid", details.text(R.id.tv_clubName))

        details.tap(R.id.tv_saveChanges)
        waitFor("the saved swing") { roomSwings().single().title == "Range session, left" }
        // The picked club is stored both as a code and as a name: here code 4 with "Hybrid", next
        // to the saved comment and hand.
        roomSwings().single().run { assertEquals(listOf("Better tempo", "Left", 4, "Hybrid"), listOf(comment, hand, clubTypeCode, clubType)) }
        assertEquals(View.GONE, details.shown(R.id.tv_saveChanges))
        // The Explorer list picks up the changed title after the save.
        waitFor("the list to show the new title") { explorerRow(SwingsFragment::class.java, "Range session, left") != null }
    }

    @Test
    fun uploadingALocalSwingPutsItsVideoAndHandOnTheBackendAndKeepsItsRowForLaterEdits() {
        signIn()
        val local = localSwing("Upload me", hand = "Left")
        // The unsent swing's video sits at its tempUri path. Its bytes are kept so they can be
        // compared with the stored copy and the served copy after the upload.
        val temp = File(local.videoClip!!.tempUri!!)
        val bytes = temp.readBytes()
        val details = openFromExplorer(SwingsFragment::class.java, "Upload me")
        details.tap(R.id.ll_containerUpload)
        // The server copy, reloaded after the upload, is stored over the swing's own row.
        waitFor("the server copy") { roomSwings().single().thumbnailUrl != null }
        val stored = roomSwings().single()
        // The stored row keeps the local id, so it is the same row updated in place, not a new
        // one.
        assertEquals(local.swingLocalId, stored.swingLocalId)
        val file = assets.getSwingVideoFile(stored)
        // After the upload, tempUri points at the swing's video file in assets, and the old temp
        // file is removed.
        assertEquals(file.path, stored.videoClip!!.tempUri)
        assertArrayEquals(bytes, file.readBytes())
        assertFalse(temp.exists())
        assertEquals(100, details.findViewById<ProgressBar>(R.id.pb_loadProgress).progress)
        // With a video of n bytes, the label reads n of n, and the progress bar sits at 100.
        assertEquals(bytesLabel(bytes.size.toLong(), bytes.size.toLong()), details.text(R.id.tv_status_bytes))
        // The upload control becomes INVISIBLE, not GONE, once the swing is on the server.
        assertEquals(View.INVISIBLE, details.shown(R.id.ll_containerUpload))

        val server = serverSwing("Upload me")
        assertEquals(stored.swingServerId, server.swingServerId)
        assertEquals(stored.videoClip!!.videoClipId, server.videoClip!!.videoClipId)
        assertEquals("Left", server.hand)
        // Fetches the server's download URL for the new swing and checks that the bytes served
        // there match the original video.
        val media = swings.getRecordingData(server.swingServerId.toString()).await().data!!
        assertArrayEquals(bytes, URL(media.videoClips!![0].downloadableVideos!![0].downloadUrl).readBytes())

        details.findViewById<EditText>(R.id.et_itemComment).setText("Slower backswing")
        details.tap(R.id.tv_saveChanges)
        waitFor("the saved comment") { roomSwings().single().comment == "Slower backswing" }
        // The edit survives reopening from Explorer, so the row kept after the upload accepts
        // later saves.
        assertEquals("Slower backswing", openFromExplorer(SwingsFragment::class.java, "Upload me").text(R.id.et_itemComment))
    }

    @Test
    fun aDownloadShowsProgressCanBeCancelledAndThenPlaysTheLocalFile() {
        // The slow media source holds the download at half its bytes until it is released.
        val media = slowMedia()
        signIn()
        // Granted before the download starts, so the storage permission is already held.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val details = openFromExplorer(SwingsFragment::class.java, "Driver at the range")
        val file = assets.getSwingVideoFile(details.intent.getSerializableExtra("swing") as Swing)
        val size = SEED_SWING.length()
        assertEquals(View.VISIBLE, details.shown(R.id.cl_downloadMessage))
        details.tap(R.id.cl_downloadMessage)
        // For a seed file of size s, the label must read s/2 of s. The bar then shows 50 and the
        // file holds s/2 bytes.
        waitFor("half the bytes") { details.text(R.id.tv_status_bytes) == bytesLabel(size / 2, size) }
        assertEquals(50, details.findViewById<ProgressBar>(R.id.pb_loadProgress).progress)
        assertEquals(size / 2, file.length())
        // Cancel, then OK: the partial file goes and the prompt is back.
        details.tap(R.id.ll_rightInfo)
        // dialogButton() with no argument confirms the dialog. The delete test below passes
        // BUTTON_NEGATIVE to refuse.
        dialogButton()
        waitFor("the cancel") { details.shown(R.id.cl_downloadMessage) == View.VISIBLE }
        assertFalse(file.exists())

        // Released before the second try, so this download runs to the end.
        media.release()
        details.tap(R.id.cl_downloadMessage)
        // Both conditions are needed: the status row is gone and the file has reached its full
        // length.
        waitFor("the download") { details.shown(R.id.cl_loadInfo) == View.GONE && file.length() == size }
        assertArrayEquals(SEED_SWING.readBytes(), file.readBytes())
        assertEquals(View.GONE, details.shown(R.id.cl_downloadMessage))
        // The local path is saved on the Room row of server swing 101.
        waitFor("the stored swing") { roomSwings().any { it.swingServerId == 101L && it.videoClip!!.tempUri == file.path } }
        details.tap(R.id.iv_openPlayback)
        val play = nextStarted { it.component?.className == PlaybackActivity::class.java.name }
        // The playback screen receives the swing under "uri", with tempUri now pointing at the
        // downloaded file.
        assertEquals(file.path, (play.getSerializableExtra("uri") as Swing).videoClip!!.tempUri)
    }

    @Test
    fun deletingRemovesALocalSwingFromRoomAndASyncedSwingOrALessonFromTheBackend() {
        signIn()
        val local = localSwing("Delete me")
        val details = details(local)
        details.tap(R.id.ll_containerDelete)
        // Refusing leaves the swing and the screen open.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(details.isFinishing)
        details.tap(R.id.ll_containerDelete)
        dialogButton()
        waitFor("the local delete") { roomSwings().isEmpty() }
        // Deleting a local swing also removes its video file.
        assertFalse(File(local.videoClip!!.tempUri!!).exists())
        assertTrue(details.isFinishing)

        val lesson = swings.getLessonsList(0).await().data!!.data.first { it.title == "Lesson 2" }
        // A synced swing and a lesson each go through the same confirm-and-close flow, each on its
        // own screen.
        for ((screen, swing) in listOf(SwingDetailsActivity::class.java to serverSwing("7 iron face on"), LessonDetailsActivity::class.java to lesson)) {
            val open = launch(screen, Intent().putExtra("swing", swing))
            open.tap(R.id.ll_containerDelete)
            dialogButton()
            waitFor("${swing.title} to close") { open.isFinishing }
        }
        // Both deletes reached the backend: neither title is in the first page of its list.
        assertTrue(swings.getServerSwingList(0).await().data!!.data.none { it.title == "7 iron face on" })
        assertTrue(swings.getLessonsList(0).await().data!!.data.none { it.title == "Lesson 2" })
    }

    @Test
    fun sharingMakesAWatermarkedCopySharesALinkAsTextOrOpensSearch() {
        signIn()
        // Not the owner: nothing to share.
        assertEquals(View.GONE, details(serverSwing("Anna's wedge drill")).shown(R.id.ll_containerShare))

        val local = localSwing("Share me")
        details(local).tap(R.id.ll_containerShare)
        // A local swing shares the video itself: a chooser that wraps an intent carrying a video
        // stream.
        val video = nextStarted { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", video.type)
        val uri = video.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The watermarked copy is written next to the original, with "_share" inserted before
        // ".mp4".
        val copy = File(local.videoClip!!.tempUri!!.replace(".mp4", "_share.mp4"))
        assertEquals("com.rallarel.SwingCatalyst.fileprovider", uri.authority)
        // The content Uri maps the copy's path under the app's external cache, through the app's
        // file provider.
        assertEquals("/external_cache/" + copy.relativeTo(app.externalCacheDir!!).path, uri.path)
        // ffprobe prints one codec type per stream. A single trimmed line reading "video" means
        // the copy is readable as video with exactly one stream. This check needs ffprobe on the
        // PATH.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", copy.path).start()
        assertEquals("video", probe.inputStream.bufferedReader().readText().trim())

        val synced = serverSwing("Driver at the range")
        val link = swings.getRecordingData("101").await().data!!.videoClips!![0].downloadableVideos!![0].downloadUrl!!
        // Setting tempUri to the server link makes this synced swing share through a dialog with
        // two choices instead of going straight to the chooser.
        val details = details(synced.apply { videoClip!!.tempUri = link })
        details.tap(R.id.ll_containerShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_native).performClick()
        val text = nextStarted { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Native share of a link sends plain text with the link, not a stream.
        assertEquals(listOf("text/*", link), listOf(text.type, text.getStringExtra(Intent.EXTRA_TEXT)))
        details.tap(R.id.ll_containerShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_via_catalyst).performClick()
        // The other choice opens the next screen with the swing under "swing".
        assertEquals("Driver at the range", (launchNext().intent.getSerializableExtra("swing") as Swing).title)
        // Not downloaded yet: there is no file to share natively.
        details(serverSwing("Driver at the range")).tap(R.id.ll_containerShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_native).performClick()
        assertEquals(app.getString(R.string.explorer_download_message), ShadowToast.getTextOfLatestToast())

        // The local video is gone, so no copy can be made: the progress closes and says why.
        val gone = localSwing("Gone")
        File(gone.videoClip!!.tempUri!!).delete()
        details(gone).tap(R.id.ll_containerShare)
        // The progress dialog that is shown while the copy is being made.
        val preparing = ShadowDialog.getLatestDialog()
        waitFor("the failed copy") { !preparing.isShowing }
        // Any toast will do here; the test checks only that one was shown after the dialog closed.
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchingAUserAndSendingAShareReachesTheirInbox() {
        signIn()
        val swing = serverSwing("Driver at the range")
        val search = launch(SearchActivity::class.java, Intent().putExtra("swing", swing))
        val list = search.findViewById<RecyclerView>(R.id.rv_search)
        val query = search.findViewById<SearchView>(R.id.search_view)
        // A matching query, one that matches nothing, then the first query again. The list must
        // fill, empty and fill again, so each query replaces the rows of the one before.
        for ((text, rows) in listOf("Anna" to 1, "Annaz" to 0, "Anna" to 1)) {
            query.setQuery(text, false)
            // Waiting for both the hidden progress bar and the exact row count keeps an earlier,
            // stale result from passing.
            waitFor("$rows users for $text") { search.shown(R.id.progress_bar) == View.GONE && list.childCount == rows }
        }
        val row = list.getChildAt(0)
        assertEquals(listOf("Anna Berg", "Bergen"), listOf(R.id.tv_userName, R.id.tv_userAddress).map { row.findViewById<TextView>(it).text.toString() })
        row.performClick()
        val share = launchNext() as ShareActivity
        // Picking a user closes search and opens the share screen with that user and the swing.
        assertTrue(search.isFinishing)
        assertEquals(listOf("Anna Berg", swing.title), listOf(share.text(R.id.tvUserName), share.text(R.id.tvSwingName)))
        // A swing with no local video and no thumbnails yet opens the share screen too.
        val bare = launch(ShareActivity::class.java, Intent(share.intent).putExtra("swing", swing.copy(thumbnails = emptyList())))
        // The bare copy only needs to open and show its title.
        assertEquals(swing.title, bare.text(R.id.tvSwingName))
        share.findViewById<EditText>(R.id.etComment).setText("Look at the hip turn")
        share.tap(R.id.btnSend)
        waitFor("the share") { share.isFinishing }
        // Sending closes the share screen and shows "Success".
        assertEquals("Success", ShadowToast.getTextOfLatestToast())

        // Signs in as the recipient to read their inbox. The share must be there with the swing's
        // title, the typed comment and sender id 1.
        signIn("anna@example.com", "password2")
        val inbox = koin<MessageRepository>().getInboxMessages("2").await().data!!.data
        assertTrue(inbox.any { it.title == swing.title && it.message == "Look at the hip turn" && it.sender?.userId == 1L })
    }
}
