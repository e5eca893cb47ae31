/*
 * Runs MediaTools downloads and uploads on worker threads against the stub backend and checks what
 * each listener callback reports. Transfer starts its work as soon as it is built and gathers
 * progress and the final outcome in fields that the test thread can read safely. await polls until
 * one of the three end callbacks has set the outcome. halfDownload uses the slow media source to
 * hold a download at exactly half the seed file. From that point, each test either lets the
 * download finish or cancels it.
 */
package com.rallarel.SwingCatalyst.details

import com.rallarel.SwingCatalyst.presentation.tools.utils.MediaTools
import com.rallarel.SwingCatalyst.presentation.tools.utils.OnVideoLoadListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** MediaTools' transfers: progress, cancel and errors, against the stub backend. */
class MediaToolsTest : DetailsTestBase() {

    /** A transfer run on a worker thread, as the screens run it, and what its listener heard. */
    private inner class Transfer(work: (OnVideoLoadListener) -> Unit) : OnVideoLoadListener {
        /**
         * A copy-on-write list, because onProgress appends on the worker thread while the test
         * thread reads the list in waitFor and in the assertions.
         */
        val progress = CopyOnWriteArrayList<Long>()
        /**
         * Volatile so the polling test thread sees what the worker wrote. It stays null until
         * onError, onCanceled or onFinished runs, and await waits on exactly that.
         */
        @Volatile var end: String? = null
        @Volatile var error: Throwable? = null

        init {
            // The fields above are declared before this block, so they are set up before the
            // worker can call back into them.
            thread { work(this) }
        }

        override fun onProgress(loaded: Long) { progress += loaded }
        override fun onError(t: Throwable) { error = t; end = "error" }
        override fun onCanceled() { end = "canceled" }
        override fun onFinished() { end = "finished" }

        fun await(): String {
            waitFor("the end of the transfer") { end != null }
            return end!!
        }
    }

    /** Starts downloading the seed swing through [SlowMedia]; gives it once half the bytes are written. */
    private fun halfDownload(cancel: Boolean): Pair<Transfer, java.io.File> {
        val media = slowMedia()
        signIn()
        val swing = serverSwing("Driver at the range")
        val file = assets.getSwingVideoFile(swing)
        val size = SEED_SWING.length()
        val transfer = Transfer { MediaTools.downloadVideo(assets, "${media.base}/media/swing.mp4", swing, it) }
        // If the seed file were 1000 bytes, this would wait for a progress report of exactly 500.
        // The file-length assertion below checks that the download really is held at that point.
        waitFor("half the bytes") { transfer.progress.lastOrNull() == size / 2 }
        assertTrue(MediaTools.isRunning())
        assertEquals(size / 2, file.length())
        // Releasing lets the held bytes through so the download can finish. Cancelling stops it
        // mid-file, with half the bytes on disk.
        if (cancel) MediaTools.cancel() else media.release()
        return transfer to file
    }

    @Test
    fun aDownloadReportsItsProgressAndWritesTheWholeFile() {
        val (transfer, file) = halfDownload(cancel = false)
        assertEquals("finished", transfer.await())
        assertEquals(SEED_SWING.length(), transfer.progress.last())
        // Each report must be strictly larger than the one before it, so there are no repeated or
        // backward progress values.
        assertTrue(transfer.progress.zipWithNext().all { (a, b) -> a < b })
        assertArrayEquals(SEED_SWING.readBytes(), file.readBytes())
        assertFalse(MediaTools.isRunning())
    }

    @Test
    fun aCancelledDownloadRemovesThePartialFile() {
        val (transfer, file) = halfDownload(cancel = true)
        assertEquals("canceled", transfer.await())
        assertFalse(file.exists())
    }

    @Test
    fun failedTransfersReportTheErrorAndLeaveNoFile() {
        signIn()
        val swing = serverSwing("Driver at the range")
        // The stub backend serves no media at this path, so the download must end in onError, not
        // onFinished.
        val download = Transfer { MediaTools.downloadVideo(assets, "${backend.baseUrl()}/media/none.mp4", swing, it) }
        assertEquals("error", download.await())
        assertFalse(assets.getSwingVideoFile(swing).exists())

        // An upload to a URL the backend never handed out.
        val local = localSwing("Not sent")
        val upload = Transfer { MediaTools.uploadVideo("${backend.baseUrl()}/upload/none/x.mp4", local, it) }
        assertEquals("error", upload.await())
        // The failure message carries the HTTP status code that the backend returned.
        assertTrue(upload.error!!.message!!.contains("404"))
    }
}
