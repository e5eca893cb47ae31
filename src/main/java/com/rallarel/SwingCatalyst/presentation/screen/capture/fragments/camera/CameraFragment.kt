/*
 * Runs a camera capture screen where the user picks a club, hand, stance position and a
 * self-timer, then records through CameraPreview. When a clip longer than one second ends, the
 * clip goes to the host activity with those picks for trimming. The host must implement
 * FragmentInteractionListener, which onAttach enforces. Click handlers set up in onActivityCreated
 * change the selection fields and call the matching update method to redraw icons. CameraPreview
 * reports recording through onRecordStart and onRecordStop, which swap the on-screen controls and
 * time the clip. The countdown timer is rebuilt each time the timer setting advances.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.util.CameraPreview

import kotlinx.android.synthetic.main.fragment_camera_1.*
import org.koin.android.ext.android.inject
import kotlin.math.ceil

class CameraFragment : BaseFragment(), CameraPreview.VideoRecordStateListener {
    /**
     * Host callbacks: selectClub asks the host to offer a club choice starting from the current
     * one, and openTrim receives the finished video path together with the club, hand and position
     * chosen here.
     */
    interface FragmentInteractionListener {
        fun selectClub(club: Club)
        fun openTrim(uri: String, clubName: String, clubId: Int, hand: Swing.SwingHand, position: Swing.SwingPosition)
    }

    /**
     * Wall-clock timestamps set in onRecordStart and onRecordStop; their difference decides
     * whether a clip is long enough to trim.
     */
    private var start: Long = 0
    private var end: Long = 0
    private var mListener: FragmentInteractionListener? = null

    private val mAssetRepository: AssetRepository by inject()
    /**
     * Default club; its name "Unknown" is what updateSwingClub checks to hide the club label.
     */
    private var mSelectedClub = Club(0, "Unknown", "ic_unknown")
    private var mSwingHand = Swing.SwingHand.HAND_RIGHT
    private var mSwingPosition = Swing.SwingPosition.POSITION_CENTER
    private var mSwingTimer = Swing.SwingTimer.TIMER_OFF

    /**
     * Assigned only in initTimer, which runs from upgradeSwingTimer, so the countdown branch of
     * the record button is reachable only after the timer setting has been advanced at least once.
     */
    private lateinit var mTimer : CountDownTimer
    /**
     * Becomes true on the first onTick and false on finish, cancel or stopTimer.
     */
    private var mTimerIsRunning = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        tv_swing_club.setOnClickListener {
            mListener?.selectClub(mSelectedClub)
        }

        iv_swing_club.setOnClickListener {
            mListener?.selectClub(mSelectedClub)
        }

        iv_swing_hand.setOnClickListener {
            upgradeSwingHand()
        }

        iv_swing_position.setOnClickListener {
            upgradeSwingPosition()
        }

        // Cycling is blocked during a countdown because initTimer would replace mTimer, leaving
        // the running timer without a reference that could cancel it.
        iv_timer.setOnClickListener {
            if (mTimerIsRunning) {
                return@setOnClickListener
            }

            upgradeSwingTimer()
        }

        iv_explorer.setOnClickListener {
            activity?.onBackPressed()
        }

        iv_flip_camera.setOnClickListener {
            camera_preview.flipCamera()
        }

        // With the timer off, a press toggles recording directly. Otherwise a press starts the
        // countdown or cancels the running one, and recording then begins from the timer's
        // onFinish.
        iv_record.setOnClickListener {

            if (mSwingTimer == Swing.SwingTimer.TIMER_OFF) {
                if (camera_preview.isRecordingVideo) {
                    camera_preview.stopRecording()
                } else {
                    camera_preview.startRecordingVideo()
                }
            } else {
                if (!mTimerIsRunning) {
                    mTimer.start()
                } else {
                    mTimerIsRunning = false
                    mTimer.cancel()
                }
            }
        }

        // Draws the initial club, hand, position and timer state before any user input.
        updateSwingClub()
        updateSwingHand()
        updateSwingPosition()
        updateSwingTimer()

        // The preview gets the repository and this fragment as listener, so its recording events
        // arrive in onRecordStart and onRecordStop.
        camera_preview.setAssetRepository(mAssetRepository)
        camera_preview.setVideoRecordListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws for hosts without the interface, so mListener is set for as long as the fragment
        // is attached.
        mListener = if (context is FragmentInteractionListener) {
            context
        } else {
            throw RuntimeException("context must be instance of ${CameraFragment::class.java.simpleName}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_1, container, false)
    }

    /**
     * Called by the host once a club has been chosen; stores it and refreshes the club icon and
     * label.
     */
    fun setSelectedClub(club: Club) {
        mSelectedClub = club
        updateSwingClub()
    }

    private fun updateSwingClub() {
        // The club's icon string is looked up by name among this package's drawables at run time,
        // so an icon of "ic_unknown" resolves to the drawable with that resource name.
        activity?.let { iv_swing_club.setImageDrawable(ContextCompat.getDrawable(it, resources.getIdentifier(mSelectedClub.icon, "drawable", activity?.packageName))) }
        iv_swing_club.setColorFilter(Color.WHITE)

        tv_swing_club.text = mSelectedClub.name
        tv_swing_club.visibility = if (mSelectedClub.name != "Unknown") View.VISIBLE else View.GONE
    }

    private fun upgradeSwingHand() {
        // Two-value toggle, so two calls restore the original hand.
        mSwingHand = when (mSwingHand) {
            Swing.SwingHand.HAND_RIGHT -> Swing.SwingHand.HAND_LEFT
            Swing.SwingHand.HAND_LEFT -> Swing.SwingHand.HAND_RIGHT
        }

        updateSwingHand()
    }

    private fun updateSwingHand() {
        activity?.let {
            when (mSwingHand) {
                Swing.SwingHand.HAND_RIGHT -> iv_swing_hand.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_hand_right))
                Swing.SwingHand.HAND_LEFT -> iv_swing_hand.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_hand_left))
            }
        }
    }

    private fun upgradeSwingPosition() {
        // Cycles center, right, left, none, then back to center.
        mSwingPosition = when (mSwingPosition) {
            Swing.SwingPosition.POSITION_CENTER -> Swing.SwingPosition.POSITION_RIGHT
            Swing.SwingPosition.POSITION_RIGHT -> Swing.SwingPosition.POSITION_LEFT
            Swing.SwingPosition.POSITION_LEFT -> Swing.SwingPosition.POSITION_NONE
            Swing.SwingPosition.POSITION_NONE -> Swing.SwingPosition.POSITION_CENTER
        }

        updateSwingPosition()
    }

    private fun updateSwingPosition() {
        activity?.let {
            when (mSwingPosition) {
                Swing.SwingPosition.POSITION_CENTER -> {
                    iv_swing_position.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_center))
                    iv_swing_position_placeholder.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_placeholder_center))
                }
                Swing.SwingPosition.POSITION_RIGHT -> {
                    // A right position forces the right hand and a left position forces the left
                    // hand. Because the hand has only two values, one flip always gives the match;
                    // for example, a left hand with the position moving to right becomes a right
                    // hand.
                    if (mSwingHand == Swing.SwingHand.HAND_LEFT) {
                        upgradeSwingHand()
                    }
                    iv_swing_position.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_right))
                    iv_swing_position_placeholder.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_placeholder_right))
                }
                Swing.SwingPosition.POSITION_LEFT -> {
                    if (mSwingHand == Swing.SwingHand.HAND_RIGHT) {
                        upgradeSwingHand()
                    }
                    iv_swing_position.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_left))
                    iv_swing_position_placeholder.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_placeholder_left))
                }
                Swing.SwingPosition.POSITION_NONE -> {
                    iv_swing_position.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_position_none))
                    // The none position shows no placeholder overlay.
                    iv_swing_position_placeholder.setImageDrawable(null)
                }
            }
        }
    }

    private fun upgradeSwingTimer() {
        // Advances the setting and picks its countdown length: off to 5 s (5000 ms), 5 to 10 s, 10
        // to 15 s, and 15 back to off with 0 ms. The timer is rebuilt with that length, but the
        // record button never starts it while the setting is off.
        val timerDuration = when (mSwingTimer) {
            Swing.SwingTimer.TIMER_OFF -> {
                mSwingTimer = Swing.SwingTimer.TIMER_ON_5
                5000L
            }

            Swing.SwingTimer.TIMER_ON_5 -> {
                mSwingTimer = Swing.SwingTimer.TIMER_ON_10
                10000L
            }

            Swing.SwingTimer.TIMER_ON_10 -> {
                mSwingTimer = Swing.SwingTimer.TIMER_ON_15
                15000L
            }

            Swing.SwingTimer.TIMER_ON_15 -> {
                mSwingTimer = Swing.SwingTimer.TIMER_OFF
                0L
            }
        }

        initTimer(timerDuration)
        updateSwingTimer()
    }

    private fun updateSwingTimer() {
        activity?.let {
            when (mSwingTimer) {
                Swing.SwingTimer.TIMER_OFF -> {
                    iv_timer.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_timer))
                    container_timer.visibility = View.GONE

                    // The seconds shown here (0, 5, 10, 15) mirror the durations chosen in
                    // upgradeSwingTimer, so the two must change together.
                    tv_timer.text = getString(R.string.camera_timer_message, 0)
                }

                Swing.SwingTimer.TIMER_ON_5 -> {
                    iv_timer.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_timer_active))
                    container_timer.visibility = View.VISIBLE

                    tv_timer.text = getString(R.string.camera_timer_message, 5)
                }

                Swing.SwingTimer.TIMER_ON_10 -> {
                    iv_timer.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_timer_active))
                    container_timer.visibility = View.VISIBLE

                    tv_timer.text = getString(R.string.camera_timer_message, 10)
                }

                Swing.SwingTimer.TIMER_ON_15 -> {
                    iv_timer.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_timer_active))
                    container_timer.visibility = View.VISIBLE

                    tv_timer.text = getString(R.string.camera_timer_message, 15)
                }
            }
        }
    }

    private fun initTimer(timerDuration : Long) {
        // Ticks once per second for the chosen length. When it finishes, it clears the countdown
        // display and starts recording.
        mTimer = object: CountDownTimer(timerDuration, 1000) {
            override fun onFinish() {
                container_timer.visibility = View.GONE
                mSwingTimer = Swing.SwingTimer.TIMER_OFF

                mTimerIsRunning = false
                camera_preview.startRecordingVideo()
            }

            override fun onTick(millisUntilFinished: Long) {
                mTimerIsRunning = true
                // Rounds the remaining time up to whole seconds; 4300 ms left gives 4.3, shown as
                // 5.
                tv_timer.text = getString(R.string.camera_timer_message, ceil(millisUntilFinished / 1000F).toInt())
            }
        }
    }

    /**
     * The flag guard means mTimer is only touched after a countdown has ticked, which means
     * initTimer has already assigned it.
     */
    private fun stopTimer() {
        if (mTimerIsRunning) {
            mTimerIsRunning = false
            mTimer.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing stops any countdown and closes the camera session; onResume reopens the preview.
        stopTimer()
        camera_preview.closePreviewSession()
    }

    override fun onResume() {
        super.onResume()
        camera_preview.startPreview()
    }

    /**
     * Marks the clip start used by the length check in onRecordStop.
     */
    override fun onRecordStart() {
        start = System.currentTimeMillis()
        container_header.visibility = View.GONE

        iv_explorer.visibility = View.GONE
        iv_flip_camera.visibility = View.GONE

        container_recording.visibility = View.VISIBLE
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()

        // Setting 15 and then advancing wraps the setting to off. That builds a 0 ms timer and
        // hides the countdown display, so each recording resets the self-timer to off.
        mSwingTimer = Swing.SwingTimer.TIMER_ON_15
        upgradeSwingTimer()

        activity?.let { iv_record.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_record_stop))}
        // Cancels any countdown still flagged as running.
        stopTimer()
    }

    override fun onRecordStop(videoFilePath: String?) {
        end = System.currentTimeMillis()

        container_header.visibility = View.VISIBLE

        iv_explorer.visibility = View.VISIBLE
        iv_flip_camera.visibility = View.VISIBLE

        container_recording.visibility = View.GONE
        chronometer.stop()
        activity?.let { iv_record.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_record_start))}

        // Only clips over 1000 ms between the two callbacks go to the trim screen, and a null path
        // sends nothing; for example, 1500 ms with a path opens trim, while 800 ms shows the
        // toast.
        if ((end - start) > 1000 ) {
            videoFilePath?.let { mListener?.openTrim(it, mSelectedClub.name, mSelectedClub.id, mSwingHand, mSwingPosition) }
        } else {
            context?.let {
                Toast.makeText(it, "Video Can't be less than 1 sec", Toast.LENGTH_SHORT).show()
            }
        }

    }

    companion object {

        /**
         * Conversion from screen rotation to orientation.
         */
        val DEFAULT_ORIENTATIONS = SparseIntArray().apply {
            // Keys each display rotation constant to a degree value. For example, ROTATION_0 maps
            // to 90 and ROTATION_90 maps to 0, read back with get(rotation).
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }
    }
}
