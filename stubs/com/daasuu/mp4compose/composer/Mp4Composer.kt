// Stand-in for the mp4compose library (com.daasuu.mp4compose), which no registry serves: Mp4Composer
// writes a filtered copy of a video by handing the work to Debian's ffmpeg.
package com.daasuu.mp4compose.composer

import android.graphics.Bitmap
import com.daasuu.mp4compose.FillMode
import com.daasuu.mp4compose.filter.GlFilter
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class Mp4Composer(private val srcPath: String?, private val destPath: String?) {

    /** Called on the composer's worker thread; progress runs from 0 to 1. */
    interface Listener {
        fun onProgress(progress: Double)
        fun onCompleted()
        fun onCanceled()
        fun onFailed(exception: Exception)
    }

    private var filter: GlFilter? = null
    private var listener: Listener? = null

    fun filter(filter: GlFilter): Mp4Composer = apply { this.filter = filter }

    /** The output keeps the source's size, so the picture fits it as it is. */
    fun fillMode(fillMode: FillMode): Mp4Composer = this

    fun listener(listener: Listener): Mp4Composer = apply { this.listener = listener }

    fun start(): Mp4Composer = apply {
        thread {
            val failure = try {
                compose()
                null
            } catch (e: Exception) {
                e
            }
            if (failure == null) listener?.onCompleted() else listener?.onFailed(failure)
        }
    }

    private fun compose() {
        // Unlike the library, which encodes on the device with MediaCodec and OpenGL, this runs an
        // external ffmpeg process and reads its progress lines: out_time_us is divided by the
        // Duration ffmpeg prints, so 5000000 into a 10-second clip gives 0.5, capped at 1.
        val command = mutableListOf("ffmpeg", "-y", "-nostats", "-progress", "pipe:1", "-i", srcPath)
        val picture = filter?.picture?.let { bitmap ->
            File.createTempFile("picture", ".argb").apply { writeBytes(argb(bitmap)) }.also {
                command += listOf("-f", "rawvideo", "-pixel_format", "argb", "-video_size", "${bitmap.width}x${bitmap.height}", "-i", it.path)
            }
        }
        try {
            filter?.let { command += listOf("-filter_complex", "[0:v]" + it.graph) }
            command += destPath
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            var duration = 0.0
            process.inputStream.bufferedReader().forEachLine { line ->
                Regex("Duration: (\\d+):(\\d+):([\\d.]+)").find(line)?.destructured?.let { (h, m, s) ->
                    duration = h.toInt() * 3600 + m.toInt() * 60 + s.toDouble()
                }
                val time = line.substringAfter("out_time_us=", "").toDoubleOrNull()
                if (time != null && duration > 0) listener?.onProgress(minOf(1.0, time / 1e6 / duration))
            }
            val exit = process.waitFor()
            if (exit != 0) throw IOException("ffmpeg failed with exit code $exit")
        } finally {
            picture?.delete()
        }
    }

    private fun argb(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return ByteBuffer.allocate(pixels.size * 4).apply { asIntBuffer().put(pixels) }.array()
    }
}
