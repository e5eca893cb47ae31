/*
 * Trims a recorded clip with FFmpeg and tells the host activity where the result is. onCreateView
 * starts loading the FFmpeg binary. The window and the source path are read from the arguments
 * only after that load succeeds, and are then passed to startTrim, which turns the result of
 * processTiming into processingSuccess or processingFailure. processTiming either hands the source
 * back unchanged or copies the window into a temp file from AssetRepository, and deletes the
 * source after a successful copy. onDestroy stops any command that is still running.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.tools.utils.deleteIfExist
import org.koin.android.ext.android.inject
import java.io.File

class TrimProcessingFragment : BaseFragment() {

    companion object {
        private const val EXTRA_WIDTH = "width"
        private const val EXTRA_HEIGHT = "height"
        private const val EXTRA_START_POSITION = "start_position"
        private const val EXTRA_END_POSITION = "end_position"
        private const val EXTRA_URI = "uri"

        /**
         * Positions are read as milliseconds by processTiming and getCommand. They are read back
         * only once the FFmpeg binary has loaded.
         */
        fun newInstance(
                width: Int, height: Int,
                startPosition: Int, endPosition: Int, uri: String
        ): TrimProcessingFragment {
            val fragment = TrimProcessingFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_WIDTH, width)
            bundle.putInt(EXTRA_HEIGHT, height)
            bundle.putInt(EXTRA_START_POSITION, startPosition)
            bundle.putInt(EXTRA_END_POSITION, endPosition)
            bundle.putString(EXTRA_URI, uri)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val mAssetRepository: AssetRepository by inject()
    /**
     * Assigned in loadFFMpegBinary, which runs from onCreateView, and then used by
     * execFFmpegCommand and onDestroy.
     */
    private lateinit var ffmpeg: FFmpeg
    private var mListener: FragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the interface, or attaching fails with a RuntimeException.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("context must be instance of ${TrimProcessingFragment::class.java.simpleName}")
        }
    }


    interface FragmentInteractionListener {
        fun processingSuccess(uri: String)
        fun processingFailure()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Loading is asynchronous: the layout is returned at once, and the trim starts later from
        // the load callback.
        loadFFMpegBinary()
        return inflater.inflate(R.layout.fragment_trim_processing, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any FFmpeg command still running, so no trim keeps working after the fragment is
        // gone.
        ffmpeg.killRunningProcesses()
    }

    private fun startTrim(src: String?, startMs: Long, endMs: Long) {
        processTiming(src, startMs, endMs, object : TrimListener {
            override fun onProcessed(uri: Uri?) {
                // A null uri means FFmpeg failed; the recording is kept, and the camera opens again.
                if (uri != null) {
                    mListener?.processingSuccess(uri.toString())
                } else {
                    mListener?.processingFailure()
                }
            }
        })
    }

    /**
     * Examples of the rule below: 0 to 2500 ms is passed through; 0 to 8000 ms is trimmed; 1000 to
     * 2000 ms is trimmed because it does not start at 0.
     */
    private fun processTiming(src: String?, startMs: Long, endMs: Long, listener: TrimListener) {
        // clips not longer than this are passed through untrimmed
        val minMs: Long = 3000

        // The check is strict: a clip of exactly 3000 ms is passed through. A window that does not
        // start at 0 is a part of a longer clip, so it is trimmed whatever its length.
        if (startMs > 0 || endMs - startMs > minMs) {
            // prepare destination file
            val dst = mAssetRepository.getTempFile()
            // Creates any missing parent directories of the temp file; the returned boolean is not
            // checked.
            dst.parentFile.mkdirs()

            // seek (-ss) and trim (-t) in whole seconds, copying the streams without re-encoding (-c copy)
            val inputFile = File(src)
            if (!dst.exists()) dst.createNewFile()
            execFFmpegCommand(getCommand(inputFile.absolutePath, startMs, endMs, dst), object : ExecuteBinaryResponseHandler() {
                // Set in onSuccess and read in onFinish, so the source is deleted only after a
                // successful copy.
                private var trimmed = false

                override fun onProgress(s: String) {
                    Log.d("FFMPEG", "progress : $s")
                }

                override fun onStart() {
                    Log.d("FFMPEG", "Started command : ffmpeg ")
                }

                override fun onFinish() {
                    Log.d("FFMPEG", "Finished command : ffmpeg ")
                    // The library calls onFinish after either onSuccess or onFailure; the input file
                    // is deleted only when the trimmed copy was made.
                    if (trimmed) deleteIfExist(inputFile.toString())
                }

                override fun onSuccess(s: String) {
                    Log.d("FFMPEG", "SUCCESS with output : $s")
                    trimmed = true
                    // The Uri is parsed from the plain file path, so it has no file scheme.
                    listener.onProcessed(Uri.parse(dst.toString()))
                    inputFile.delete()
                }

                override fun onFailure(s: String) {
                    Log.d("FFMPEG", "FAILED with output : $s")
                    listener.onProcessed(null)
                }
            })
        } else {
            // In the pass-through case the source string comes back unchanged and the source file
            // is not deleted.
            listener.onProcessed(Uri.parse(src))
        }
    }

    private fun getCommand(src: String, startMs: Long, endMs: Long, dst: File): Array<String> {
        // Both times are cut to whole seconds by integer division. For example, start 4500 and end
        // 9800 give -ss 4 and -t 5 (5300 / 1000). -y overwrites the temp file that was created
        // earlier.
        return arrayOf("-y", "-i", src, "-ss", "" + startMs / 1000, "-c:v", "copy", "-c:a", "copy", "-t", "" + (endMs - startMs) / 1000, dst.absolutePath)
    }

    private fun loadFFMpegBinary() {
        try {
            // The activity is passed as the context to the library's shared instance.
            ffmpeg = FFmpeg.getInstance(activity)
            ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onFailure() {
                    Log.e("FFMPEG", "ffmpeg : loadBinary onFailure")
                    mListener?.processingFailure()
                }

                override fun onSuccess() {
                    Log.d("FFMPEG", "ffmpeg : correct Loaded")
                    // If the fragment has no arguments, no trim starts and neither listener method
                    // is called.
                    val args = arguments
                    if (args != null) {
                        val startPosition: Int = args.getInt(EXTRA_START_POSITION)
                        val endPosition: Int = args.getInt(EXTRA_END_POSITION)
                        val uri: String? = args.getString(EXTRA_URI)
                        startTrim(uri, startPosition.toLong(), endPosition.toLong())
                    }
                }
            })
        } catch (e: Exception) {
            // If loading throws, no trim starts and the host hears of the failure.
            Log.e("FFMPEG", "ffmpeg : loadBinary onFailure", e)
            mListener?.processingFailure()
        }
    }

    private fun execFFmpegCommand(command: Array<String>, listener: ExecuteBinaryResponseHandler) {
        try {
            // execute returns at once; the outcome arrives later through the handler's callbacks.
            ffmpeg.execute(command, listener)
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // When another command is already running, this one is dropped and the host hears of
            // the failure.
            Log.e("FFMPEG", "FAILED with output : ", e)
            mListener?.processingFailure()
        }
    }

    interface TrimListener {
        fun onProcessed(uri: Uri?)
    }
}
