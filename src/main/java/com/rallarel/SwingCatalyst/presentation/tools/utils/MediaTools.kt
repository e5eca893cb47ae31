package com.rallarel.SwingCatalyst.presentation.tools.utils

import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Progress and outcome of a video transfer; the callbacks arrive on the transferring thread.
 */
interface OnVideoLoadListener {
    /** [loaded] is the number of bytes moved so far. */
    fun onProgress(loaded: Long)
    fun onError(t: Throwable)
    fun onCanceled()
    fun onFinished()
}

/**
 * Moves swing videos to and from the server, one transfer at a time. The transfers block, so
 * they run off the UI thread.
 */
object MediaTools {

    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var canceled = false

    fun isRunning(): Boolean = connection != null

    /** Stops the running transfer; its listener then gets onCanceled. */
    fun cancel() {
        canceled = true
        connection?.disconnect()
    }

    /** Sends the bytes of the swing's local video to [uri] with a PUT. */
    fun uploadVideo(uri: String, swing: Swing, listener: OnVideoLoadListener) {
        val file = File(swing.videoClip!!.tempUri!!)
        transfer(uri, listener, null) {
            it.requestMethod = "PUT"
            it.doOutput = true
            it.setFixedLengthStreamingMode(file.length())
            file.inputStream().use { input -> it.outputStream.use { output -> copy(input, output, listener) } }
            if (it.responseCode !in 200..299) throw IOException("Upload failed: HTTP ${it.responseCode}")
        }
    }

    /** Writes the video at [uri] to the swing's video file; a partial file is removed. */
    fun downloadVideo(assetRepository: AssetRepository, uri: String?, swing: Swing, listener: OnVideoLoadListener) {
        val file = assetRepository.getSwingVideoFile(swing)
        transfer(uri, listener, file) {
            file.parentFile?.mkdirs()
            it.inputStream.use { input -> file.outputStream().use { output -> copy(input, output, listener) } }
        }
    }

    private fun transfer(uri: String?, listener: OnVideoLoadListener, target: File?, work: (HttpURLConnection) -> Unit) {
        canceled = false
        try {
            work((URL(uri).openConnection() as HttpURLConnection).also { connection = it })
        } catch (e: Exception) {
            target?.delete()
            return if (canceled) listener.onCanceled() else listener.onError(e)
        } finally {
            connection = null
        }
        listener.onFinished()
    }

    private fun copy(input: InputStream, output: OutputStream, listener: OnVideoLoadListener) {
        val buffer = ByteArray(64 * 1024)
        var loaded = 0L
        while (true) {
            if (canceled) throw IOException("Canceled")
            val count = input.read(buffer)
            if (count < 0) return
            output.write(buffer, 0, count)
            loaded += count
            listener.onProgress(loaded)
        }
    }
}
