/*
 * Lets the user choose a window of at most MAX_VIDEO_DURATION ms from a video, preview it, discard
 * the file, or pass the window to the host for processing. The video path comes in as a fragment
 * argument. Once the player is prepared, its duration sizes the timeline, and each timeline drag
 * updates startPosition and seeks to the middle of the window. Playing seeks to startPosition and
 * posts a main-thread runnable that polls the position until the window or the video ends.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.customview.camera.TimeLineView
import com.rallarel.SwingCatalyst.presentation.tools.utils.deleteIfExist
import kotlinx.android.synthetic.main.fragment_trim.*
import net.protyposis.android.mediaplayer.MediaPlayer

class TrimFragment : BaseFragment(), TimeLineView.TimeLineChangeListener {

    companion object {

        private const val EXTRA_URI = "uri"
        /**
         * Window length in milliseconds, the same unit as the player positions and the duration.
         */
        private const val MAX_VIDEO_DURATION = 5000
        fun newInstance(uri: String): TrimFragment {
            val fragment = TrimFragment()

            val bundle = Bundle()
            bundle.putString(EXTRA_URI, uri)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mListener: FragmentInteractionListener? = null

    /**
     * Start of the selected window in ms; it stays 0 until the timeline reports a change.
     */
    private var startPosition = 0

    /**
     * Stays 0 until onPrepared runs, so a save before then sends endMs 0.
     */
    private var videoDuration = 0

    private var handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the callback interface, or attaching fails.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("context must be instance of ${TrimFragment::class.java.simpleName}")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trim, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val fileUri = arguments?.getString(EXTRA_URI)

        container_discard.setOnClickListener {
            fileUri?.let { deleteIfExist(it) }
            activity?.onBackPressed()
        }

        container_preview.setOnClickListener {
            if (vv_trim.isPlaying) {
                pauseVideo()

            } else {
                startVideo()
            }
        }

        container_save.setOnClickListener {
            pauseVideo()


            // Clamps the window end to the clip: start 1000 with duration 8000 gives 6000, and
            // start 3000 with duration 6500 gives 6500.
            val endMs =
                    if (startPosition + MAX_VIDEO_DURATION < videoDuration) startPosition + MAX_VIDEO_DURATION else videoDuration

            // The path is read again from the arguments and throws if it is absent.
            mListener?.startProcessingVideo(vv_trim.width, vv_trim.height, startPosition, endMs, arguments?.getString(EXTRA_URI) ?: throw NullPointerException())

        }

        vv_trim.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                videoDuration = vv_trim.duration
                // A clip shorter than the window is selected whole, so the timeline and the save
                // footer are hidden.
                if (videoDuration < MAX_VIDEO_DURATION) {
                    timeLineView.visibility = View.GONE
                    container_footer.visibility = View.GONE
                }
                timeLineView.setDuration(vv_trim.duration.toFloat())
                // Shows a frame from the middle of the first window, for example 1500 for a 3000
                // ms clip.
                if (videoDuration < MAX_VIDEO_DURATION) {
                    vv_trim.seekTo(videoDuration / 2)
                } else {
                    vv_trim.seekTo(MAX_VIDEO_DURATION / 2)
                }

            }
        })

        vv_trim.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer) {
                // Only resets the icon; the polling runnable notices the end through
                // currentPosition == videoDuration.
                iv_preview.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle, null))
            }
        })

        fileUri?.let {
            vv_trim.setVideoPath(it)
        }

        vv_trim.requestFocus(0)
        timeLineView.setListener(this)
        vv_trim.setTimeLineView(timeLineView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The polling runnable reads the views, so it must not outlive them.
        handler.removeCallbacks(runnable)
    }

    override fun onTimeLinesChanged(startRange: Int) {
        pauseVideo()
        timeLineView.setStartX(startRange)

        startPosition = startRange

        // With duration 6000, start 2000 seeks to 4500, and start 4000 seeks to 4000 + 1000 =
        // 5000, the middle of the shortened window.
        if (startRange + MAX_VIDEO_DURATION / 2 <= videoDuration) {
            vv_trim.seekTo(startRange + MAX_VIDEO_DURATION / 2)
        } else {
            vv_trim.seekTo(startRange + (videoDuration - startRange) / 2)
        }
    }

    private fun startVideo() {
        iv_preview.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_circle, null))

        // Playback always restarts at the window start, not at the paused position.
        vv_trim.seekTo(startPosition)
        vv_trim.start()

        handler.post(runnable)
    }

    private fun pauseVideo() {
        // Polling is removed first so a pending tick cannot act after the pause.
        handler.removeCallbacks(runnable)
        iv_preview.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle, null))
        vv_trim.pause()
    }

    // Polls playback and stops it once it leaves the selected range or reaches the end
    private var runnable = object : Runnable {
        override fun run() {
            // Stops once playback passes the window end or sits exactly at the clip's end.
            if (vv_trim.currentPosition > startPosition + MAX_VIDEO_DURATION || vv_trim.currentPosition == videoDuration) {

                pauseVideo()
                if (startPosition + MAX_VIDEO_DURATION / 2 <= videoDuration) {
                    vv_trim.seekTo(startPosition + MAX_VIDEO_DURATION / 2)
                } else {
                    vv_trim.seekTo(startPosition + (videoDuration - startPosition) / 2)
                }

                handler.removeCallbacks(this)
            } else {
                // Re-posts itself every 20 ms while playback stays inside the window.
                handler.postDelayed(this, 20)
            }
        }
    }

    /**
     * Receives the view size and the window bounds in ms for the chosen file.
     */
    interface FragmentInteractionListener {
        fun startProcessingVideo(width: Int, height: Int, startPosition: Int, endPosition: Int, uri: String)
    }

}
