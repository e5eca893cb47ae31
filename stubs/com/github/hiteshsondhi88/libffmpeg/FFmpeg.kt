// Stand-in for the libffmpeg library (com.github.hiteshsondhi88.libffmpeg), whose served AAR only carries
// Android executables that cannot run on this host: the same command lines are handed to the host's
// `ffmpeg` (Debian's /usr/bin/ffmpeg, found on PATH), one at a time on a background thread, with the
// handler callbacks delivered on the main thread.
package com.github.hiteshsondhi88.libffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import java.io.File

class FFmpeg private constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var running: Process? = null

    /** Checks that an ffmpeg executable is on PATH; reports on the main thread. */
    fun loadBinary(handler: LoadBinaryResponseHandler) {
        val found = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "ffmpeg").canExecute() }
        if (!found) throw FFmpegNotSupportedException("no ffmpeg executable on PATH")
        mainHandler.post { handler.onStart(); handler.onSuccess(); handler.onFinish() }
    }

    /**
     * Runs `ffmpeg <command>`; each output line goes to onProgress, then onSuccess (exit code 0) or
     * onFailure with the whole output, then onFinish. A killed command reports nothing more.
     */
    fun execute(command: Array<String>, handler: ExecuteBinaryResponseHandler) {
        if (running != null) throw FFmpegCommandAlreadyRunningException("FFmpeg command is already running")
        val process = ProcessBuilder(listOf("ffmpeg") + command).redirectErrorStream(true).start()
        running = process
        process.outputStream.close() // no console input: ffmpeg never waits on a prompt
        fun report(action: () -> Unit) = mainHandler.post { if (running === process) action() }
        report { handler.onStart() }
        Thread {
            val output = StringBuilder()
            // A killed process closes its output under the reader.
            runCatching { process.inputStream.bufferedReader().forEachLine { output.appendLine(it); report { handler.onProgress(it) } } }
            val success = process.waitFor() == 0
            report {
                running = null
                if (success) handler.onSuccess(output.toString()) else handler.onFailure(output.toString())
                handler.onFinish()
            }
        }.start()
    }

    /** Stops the running command, if any; its handler hears nothing more. */
    fun killRunningProcesses(): Boolean {
        val process = running ?: return false
        running = null
        process.destroy()
        return true
    }

    companion object {
        private val instance by lazy { FFmpeg() }

        @JvmStatic
        fun getInstance(context: Context?): FFmpeg = instance
    }
}
