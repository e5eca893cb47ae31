package com.rallarel.SwingCatalyst.presentation.tools.utils

import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink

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

    private val client = OkHttpClient()
    @Volatile private var call: Call? = null
    @Volatile private var canceled = false

    fun isRunning(): Boolean = call != null

    /** Stops the running transfer at once; its listener then gets onCanceled. */
    fun cancel() {
        canceled = true
        call?.cancel()
    }

    /** Sends the bytes of the swing's local video to [uri] with a PUT. */
    fun uploadVideo(uri: String, swing: Swing, listener: OnVideoLoadListener) {
        val file = File(swing.videoClip!!.tempUri!!)
        val body = object : RequestBody() {
            override fun contentType() = null
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) = file.inputStream().use { copy(it, sink.outputStream(), listener) }
        }
        transfer({ Request.Builder().url(uri).put(body).build() }, listener, null) { }
    }

    /** Writes the video at [uri] to the swing's video file; a partial file is removed. */
    fun downloadVideo(assetRepository: AssetRepository, uri: String?, swing: Swing, listener: OnVideoLoadListener) {
        val file = assetRepository.getSwingVideoFile(swing)
        transfer({ Request.Builder().url(uri!!).build() }, listener, file) {
            file.parentFile?.mkdirs()
            it.byteStream().use { input -> file.outputStream().use { output -> copy(input, output, listener) } }
        }
    }

    private fun transfer(request: () -> Request, listener: OnVideoLoadListener, target: File?, work: (ResponseBody) -> Unit) {
        canceled = false
        try {
            client.newCall(request()).also { call = it }.execute().use {
                if (!it.isSuccessful) throw IOException("Transfer failed: HTTP ${it.code}")
                work(it.body!!)
            }
        } catch (e: Exception) {
            target?.delete()
            return if (canceled) listener.onCanceled() else listener.onError(e)
        } finally {
            call = null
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
