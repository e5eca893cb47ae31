/*
 * Plays one recorded swing in a video view, optionally beside a second swing picked through
 * HomeActivity, with drawing overlays, synced playback and sharing. onCreate reads the Swing from
 * the intent and resolves its file through the injected AssetRepository. An .mp4 or .avi path may
 * go to an FFmpeg stream copy that runs asynchronously and reopens both views when it finishes.
 * The second video arrives in onActivityResult, goes through the same conversion, and then
 * initCompareVideoView lays out the side-by-side screen. Compare, sync and drawing modes are
 * boolean fields toggled by click handlers, and mStartLeft and mStartRight hold the positions both
 * videos return to while sync is on.
 */
package com.rallarel.SwingCatalyst.presentation.screen.playback

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.daasuu.mp4compose.FillMode
import com.daasuu.mp4compose.composer.Mp4Composer
import com.daasuu.mp4compose.filter.GlFilterGroup
import com.daasuu.mp4compose.filter.GlMonochromeFilter
import com.daasuu.mp4compose.filter.GlVignetteFilter
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.repository.PreferencesRepositoryImpl
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.customview.video.helperView.DrawView
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.color
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible

import java.io.File

import kotlinx.android.synthetic.main.activity_playback.*

import org.jetbrains.anko.startActivity
import org.koin.android.ext.android.inject

/**
 * The click and player listeners are registered once in onCreate and read the flags below when
 * they fire, so every handler sees the current mode.
 */
class PlaybackActivity: BaseActivity() {

    private lateinit var mSwing: Swing
    /**
     * Absolute path of the left video; after initSwing it may name an .mp4 copy that FFmpeg has
     * not finished writing yet.
     */
    private lateinit var mLeftVideoUri: String
    /**
     * Both stay null until a result carrying a Swing arrives, and the dismiss button sets the path
     * back to null. initCompareVideoView and onCompareClick treat a null or empty path as no
     * second video.
     */
    private var mSwingRight: Swing? = null
    private var mRightVideoUri: String? = null
    /**
     * Read from EXTRA_TOUR with a default of false; when true, sharing is disabled.
     */
    private var isTour: Boolean = false
    /**
     * Flipped on the last line of onCompareClick, so both branches there read the state from
     * before the click.
     */
    private var mCompareModeEnabled: Boolean = false
    private var drawingModeEnabled: Boolean = false

    private val mAssetRepository by inject<AssetRepository>()

    /**
     * True while the shared play button drives both videos. It is set only by the sync button and
     * cleared by dismissing the second video or closing compare mode.
     */
    var syncVideoEnabled: Boolean = false
    /**
     * Positions read from currentPosition when sync is switched on. While sync is on, startVideo
     * never plays from before them and each completion seeks back to them. They are reset to 0
     * when sync is switched off or the second video is dismissed.
     */
    var mStartLeft: Int = 0
    var mStartRight: Int = 0

    /**
     * Assigned in loadFFMpegBinary and read in execFFmpegBinary, so the load must run first;
     * convertVideoToMP4 calls them in that order.
     */
    private lateinit var ffmpeg: FFmpeg
    private val TAG =  "FFMpegUtils"

    /**
     * initSwing must run before initVideoView, which reads the lateinit mLeftVideoUri; reading it
     * earlier would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)
        initSwing()
        initVideoView()
        setClickListeners()
        initDrawingListeners()
    }

    override fun onPause() {
        super.onPause()
        // pauseVideo and pauseCompareVideo also switch the buttons to the play icon, so the
        // controls match the paused state when the screen returns.
        if(vv_playback_left.isPlaying){
            pauseVideo()
        }

        if(vv_playback_right.isPlaying){
            pauseCompareVideo()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful return for CHOOSE_RIGHT_VIDEO is handled here; every result still
        // reaches the superclass afterwards.
        if(requestCode == CHOOSE_RIGHT_VIDEO && resultCode == Activity.RESULT_OK){
            // A missing extra gives null and skips the block below; initCompareVideoView then
            // returns early unless an earlier path is still set.
            mSwingRight = data?.getSerializableExtra(EXTRA_VIDEO) as Swing?

            mSwingRight?.let {
                mRightVideoUri = mAssetRepository.getSwingVideoFile(it).absolutePath
                // mRightVideoUri was just assigned, so the null check always passes; the extension
                // test alone decides which files go through the copy.
                if(mRightVideoUri != null && (mRightVideoUri!!.endsWith(".mp4") ||
                                mRightVideoUri!!.endsWith(".avi"))){
                    // The temp URI is preferred as the conversion source when present, so the
                    // returned path sits next to it rather than next to the repository file.
                    mRightVideoUri = convertVideoToMP4(it.videoClip?.tempUri ?: mRightVideoUri!!)
                }
            }
            initCompareVideoView()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both videos are paused here and their icons switched to play.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        pauseVideo()
        pauseCompareVideo()
    }

    /**
     * A load failure reaches onFailure and an unsupported device raises the exception. Both are
     * only logged and no flag is kept, so execFFmpegBinary is called regardless.
     */
    private fun loadFFMpegBinary() {
        try {
            // The instance is stored before loadBinary is called, so the field is set even when
            // loading reports a failure.
            ffmpeg = FFmpeg.getInstance(this)
            ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onFailure() {
                    Log.e(TAG, "Failed to load ffmpeg binary")
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            Log.e(TAG, "Failed to load ffmpeg binary. " + "Exception thrown: " + e.message)
        }

    }

    /**
     * The command runs asynchronously and its result arrives only through the handler callbacks,
     * so nothing here waits for the output file.
     */
    private fun execFFmpegBinary(command: Array<String>) {
        try {
            // Captured by the handler, set in onStart and read in onFinish to log the elapsed
            // milliseconds.
            var startTime: Long = 0
            ffmpeg.execute(command, object : ExecuteBinaryResponseHandler() {
                override fun onFailure(s: String) {
                    Log.d(TAG, "Failed to execute command: $s")
                }

                override fun onSuccess(s: String) {
                    Log.d(TAG, "Execution successfully finished: $s")
                    // The copy exists only now, so the videos are opened again from it.
                    vv_playback_left.openVideo()
                    vv_playback_right.openVideo()
                }

                override fun onProgress(s: String) {
                    Log.d(TAG, "Execution in progress: $s")
                }

                override fun onStart() {
                    Log.d(TAG, "Start executing ffmpeg command")
                    startTime = System.currentTimeMillis()
                }

                override fun onFinish() {
                    val executionTime = System.currentTimeMillis() - startTime
                    Log.d(TAG, "Finish executing ffmpeg command. Execution time: $executionTime ms")
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            Log.e(TAG, "Failed to execute ffmpeg command. " + "Exception thrown: " + e.message)
        }

    }

    // Copies the streams into an .mp4 file next to the source, unless it already exists
    private fun convertVideoToMP4(uriToFile: String): String{
        // Swaps the last extension for .mp4, so /v/clip.avi becomes /v/clip.mp4 and /v/clip.mp4
        // maps to itself. The path needs a dot, because lastIndexOf returns -1 otherwise and
        // substring(0, -1) throws.
        val mp4Uri = uriToFile.substring(0, uriToFile.lastIndexOf(".")) + ".mp4"
        // An existing target is returned without running FFmpeg, which covers an .mp4 source whose
        // derived path is its own.
        if(File(mp4Uri).exists()){
            return mp4Uri
        }

        // "-c:v copy" and "-c:a copy" remux both streams without re-encoding, so only the
        // container changes.
        val command = arrayOf(
                "-i",
                uriToFile,
                "-c:v",
                "copy",
                "-c:a",
                "copy",
                mp4Uri)
        // The path is returned before the copy is written; the videos are reopened when it is.
        // Load and execute failures are only logged.
        loadFFMpegBinary()
        execFFmpegBinary(command)
        return mp4Uri
    }

    private fun initSwing() {
        // EXTRA_URI holds a serialized Swing rather than a path; the non-null cast throws if the
        // extra is missing.
        mSwing = intent.getSerializableExtra(EXTRA_URI) as Swing
        mLeftVideoUri = mAssetRepository.getSwingVideoFile(mSwing).absolutePath

        // Only .mp4 and .avi files go through convertVideoToMP4; any other extension is played
        // from the repository path as it is.
        if(mLeftVideoUri.endsWith(".mp4") || mLeftVideoUri.endsWith(".avi")){
            mLeftVideoUri = convertVideoToMP4(mSwing.videoClip?.tempUri ?: mLeftVideoUri)
        }

        isTour = intent.getBooleanExtra(EXTRA_TOUR, false)

        // The share icon is greyed for a tour or for a swing whose user id differs from the one
        // stored in preferences, and shareVideo repeats both checks, so the icon and the action
        // agree. A swing with a null user compares null against the stored id.
        if(isTour || mSwing.user?.userId != PreferencesRepositoryImpl(getSharedPreferences(
                        PreferencesRepositoryImpl::class.java.simpleName, Context.MODE_PRIVATE)).user.userId){
            iv_share.setImageResource(R.drawable.ic_share_disabled)
        }
    }

    private fun setClickListeners() {
        iv_back.setOnClickListener {
            onBackPressed()
        }

        // Each video view gets the draw view on its own side as listener, left with left and right
        // with right.
        vv_playback_left.setListener(draw_view_left)
        vv_playback_right.setListener(draw_view_right)

        iv_draw.setOnClickListener {
            drawingModeEnabled = !drawingModeEnabled
            if(drawingModeEnabled){
                iv_draw.setColorFilter(color(R.color.colorAccent))
                container_drawing.visibility = View.VISIBLE
                draw_view_left.setEditState(true)
                draw_view_right.setEditState(true)
            } else {
                iv_draw.setColorFilter(Color.WHITE)
                container_drawing.visibility = View.GONE
                container_drawingType.visibility = View.GONE
                container_drawingColor.visibility = View.GONE
                tv_drawingDelete.visibility = View.GONE
                draw_view_left.setDeleteState(false)
                draw_view_left.setEditState(false)
                draw_view_right.setDeleteState(false)
                draw_view_right.setEditState(false)
            }
        }

        // Returns to the single-video layout and clears sync and both start positions. The right
        // drawing is cleared while the left one is kept, and mCompareModeEnabled is not changed.
        iv_dismiss_compare_video.setOnClickListener {
            ll_add_video.visibility = View.VISIBLE
            iv_sync_video.visibility = View.GONE
            iv_sync_video.setImageDrawable(getDrawable(R.drawable.ic_unsync_video))
            iv_dismiss_compare_video.visibility = View.GONE
            mRightVideoUri = null
            syncVideoEnabled = false
            iv_playback.visibility = View.VISIBLE
            fl_playback_left.visibility = View.GONE
            fl_playback_right.visibility = View.GONE
            vv_playback_left.setGap(56f)
            vv_playback_right.setGap(56f)
            draw_view_right.clearDraw()
            mStartLeft = 0
            mStartRight = 0
        }

        // Opens HomeActivity in choose mode; the pick comes back through onActivityResult under
        // CHOOSE_RIGHT_VIDEO.
        ll_add_video.setOnClickListener {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra(HomeActivity.EXTRA_CHOOSE_VIDEO, true)
            startActivityForResult(intent, CHOOSE_RIGHT_VIDEO)
        }

        // Reads syncVideoEnabled before the last line flips it. Turning sync off restores the
        // per-video buttons with gap 112, and turning it on shows the shared button with gap 56
        // and records both start positions.
        iv_sync_video.setOnClickListener {
            if(syncVideoEnabled){
                iv_sync_video.setImageDrawable(getDrawable(R.drawable.ic_unsync_video))
                vv_playback_left.setGap(112f)
                vv_playback_right.setGap(112f)
                fl_playback_left.visibility = View.VISIBLE
                fl_playback_right.visibility = View.VISIBLE
                iv_playback.visibility = View.GONE
                mStartLeft = 0
                mStartRight = 0
            } else {
                iv_sync_video.setImageDrawable(getDrawable(R.drawable.ic_sync_video))
                vv_playback_left.setGap(56f)
                vv_playback_right.setGap(56f)
                fl_playback_left.visibility = View.GONE
                fl_playback_right.visibility = View.GONE
                iv_playback.visibility = View.VISIBLE
                // Example: if the left video is paused at 1500 and the right at 900, those become
                // the start points. The shared button plays each from there, and each completion
                // seeks back to its own start.
                mStartLeft = vv_playback_left.currentPosition
                mStartRight = vv_playback_right.currentPosition
            }
            syncVideoEnabled = !syncVideoEnabled
        }

        iv_compare.setOnClickListener {
            onCompareClick()
        }

        iv_share.setOnClickListener {
            shareVideo()
        }

        iv_help.setOnClickListener {
            iv_help.setColorFilter(color(R.color.colorAccent))
            container_overlay.visibility = View.VISIBLE
        }

        container_overlay.setOnClickListener {
            iv_help.setColorFilter(Color.WHITE)
            container_overlay.visibility = View.GONE
        }

        // The shared button decides from the left video alone; the right one is started or paused
        // with it only while sync is on.
        iv_playback.setOnClickListener {
            if(vv_playback_left.isPlaying){
                pauseVideo()
                if(syncVideoEnabled){
                    pauseCompareVideo()
                }
            } else {
                startVideo()
                if(syncVideoEnabled){
                    startCompareVideo()
                }
            }
        }

        iv_playback_left.setOnClickListener {
            if(vv_playback_left.isPlaying){
                pauseVideo()
            } else {
                startVideo()
            }
        }

        iv_playback_right.setOnClickListener {
            if(vv_playback_right.isPlaying){
                pauseCompareVideo()
            } else {
                startCompareVideo()
            }
        }
    }

    /**
     * Both branches pause any playing video before changing the layout, and the compare flag is
     * toggled only once both are done.
     */
    private fun onCompareClick() {
        if (!mCompareModeEnabled) {
            iv_compare.setColorFilter(color(R.color.colorAccent))

            if(vv_playback_left.isPlaying){
                pauseVideo()
            }

            if(vv_playback_right.isPlaying){
                pauseCompareVideo()
            }

            // With a second video the per-video buttons and sync toggle appear with gap 112;
            // without one, only the shared button stays.
            if(!mRightVideoUri.isNullOrEmpty()){
                iv_playback.visibility = View.INVISIBLE
                iv_dismiss_compare_video.visibility = View.VISIBLE
                iv_sync_video.visibility = View.VISIBLE
                iv_sync_video.setImageDrawable(getDrawable(R.drawable.ic_unsync_video))
                fl_playback_left.visibility = View.VISIBLE
                fl_playback_right.visibility = View.VISIBLE
                vv_playback_left.setGap(112f)
                vv_playback_right.setGap(112f)
            } else {
                iv_playback.visibility = View.VISIBLE
                iv_dismiss_compare_video.visibility = View.GONE
                iv_sync_video.visibility = View.GONE
                fl_playback_right.visibility = View.GONE
                fl_playback_right.visibility = View.GONE
            }

            vv_playback_right.visibility = View.VISIBLE
            cl_right_video.visibility = View.VISIBLE
        } else{
            iv_compare.setColorFilter(Color.WHITE)
            fl_playback_left.visibility = View.GONE
            fl_playback_right.visibility = View.GONE
            vv_playback_left.setGap(56f)
            vv_playback_right.setGap(56f)
            iv_playback.visibility = View.VISIBLE

            if(vv_playback_left.isPlaying){
                pauseVideo()
            }

            if(vv_playback_right.isPlaying){
                pauseCompareVideo()
            }

            vv_playback_right.visibility = View.INVISIBLE
            cl_right_video.visibility = View.GONE
            iv_dismiss_compare_video.visibility = View.GONE
            iv_sync_video.visibility = View.GONE
            syncVideoEnabled = false
        }
        mCompareModeEnabled = !mCompareModeEnabled
    }

    /**
     * The type, color and delete panels are mutually exclusive. Opening the type or color panel
     * hides the other two and clears delete state on both draw views.
     */
    private fun initDrawingListeners(){
        iv_drawingType.setOnClickListener {
            container_drawingType.visibility = if (container_drawingType.visibility == View.VISIBLE)
                View.GONE else View.VISIBLE

            container_drawingColor.visibility = View.GONE
            tv_drawingDelete.visibility = View.GONE
            draw_view_left.setDeleteState(false)
            draw_view_right.setDeleteState(false)
        }

        iv_drawingTypeRectangle.setOnClickListener {
            initDrawingItem(R.drawable.ic_draw_rectangle, DrawView.DrawType.RECTANGLE)
        }

        iv_drawingTypeCircle.setOnClickListener {
            initDrawingItem(R.drawable.ic_draw_circle, DrawView.DrawType.CIRCLE)
        }

        iv_drawingTypeLine.setOnClickListener {
            initDrawingItem(R.drawable.ic_draw_line, DrawView.DrawType.LINE)
        }

        iv_drawingTypeCurve.setOnClickListener {
            initDrawingItem(R.drawable.ic_draw_curve, DrawView.DrawType.CURVE)
        }

        iv_drawingTypeAngle.setOnClickListener {
            initDrawingItem(R.drawable.ic_draw_angle, DrawView.DrawType.ANGLE)
        }

        iv_drawingColor.setOnClickListener {
            container_drawingColor.visibility = if (container_drawingColor.visibility == View.VISIBLE)
                View.GONE else View.VISIBLE

            container_drawingType.visibility = View.GONE
            tv_drawingDelete.visibility = View.GONE
            draw_view_left.setDeleteState(false)
            draw_view_right.setDeleteState(false)
        }

        iv_drawingColorPurple.setOnClickListener {
            initDrawingColor(R.color.color_draw_purple)
        }

        iv_drawingColorBlue.setOnClickListener {
            initDrawingColor(R.color.color_draw_blue)
        }

        iv_drawingColorGreen.setOnClickListener {
            initDrawingColor(R.color.color_draw_green)
        }

        iv_drawingColorYellow.setOnClickListener {
            initDrawingColor(R.color.color_draw_yellow)
        }

        iv_drawingDelete.setOnClickListener {
            tv_drawingDelete.visibility = if (tv_drawingDelete.visibility == View.VISIBLE)
                View.GONE else View.VISIBLE

            // Delete state on both views follows the visibility just set, so showing the delete
            // label arms deletion and hiding it disarms it.
            draw_view_left.setDeleteState(tv_drawingDelete.visibility == View.VISIBLE)
            draw_view_right.setDeleteState(tv_drawingDelete.visibility == View.VISIBLE)

            container_drawingType.visibility = View.GONE
            container_drawingColor.visibility = View.GONE
        }

        // Confirming delete clears both drawings and leaves delete mode on both views.
        tv_drawingDelete.setOnClickListener {
            tv_drawingDelete.visibility = View.GONE
            draw_view_left.clearDraw()
            draw_view_right.clearDraw()
            draw_view_left.setDeleteState(false)
            draw_view_right.setDeleteState(false)
        }
    }

    /**
     * Applies one type to both draw views and shows its icon on the type button. Every call here
     * uses the default false, which is passed to makeVisible for the type panel.
     */
    private fun initDrawingItem(intDrawable: Int, drawType: DrawView.DrawType, visibility: Boolean = false){
        iv_drawingType.setImageDrawable(getDrawable(intDrawable))
        container_drawingType.makeVisible(visibility)
        draw_view_left.setType(drawType)
        draw_view_right.setType(drawType)
    }

    /**
     * The same resolved color goes to the swatch on the color button and to both draw views, so
     * the two sides always draw alike.
     */
    private fun initDrawingColor(intColor: Int, visibility: Boolean = false){
        iv_drawingColor.setImageDrawable(ColorDrawable(color(intColor)))
        container_drawingColor.makeVisible(visibility)
        draw_view_left.setColor(color(intColor))
        draw_view_right.setColor(color(intColor))
    }

    /**
     * Only called with the default position 0, so on prepare the left video seeks to the start
     * unless sync is on, in which case its position is left as it is.
     */
    private fun initVideoView(position: Int = 0){
        vv_playback_left.setProgressBar(progress_bar_left)

        vv_playback_left.setOnPreparedListener {
            if (!syncVideoEnabled) {
                vv_playback_left.seekToPosition(position)
            }
        }

        // Under sync the shared button returns to play only when the other video has also stopped,
        // so it keeps showing pause while either one is still running.
        vv_playback_left.setOnCompletionListener {
            if (syncVideoEnabled) {
                if (!vv_playback_right.isPlaying) {
                    iv_playback.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
                }
            } else {
                iv_playback.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
            }
            // Handler() binds to the current thread's looper, here the main thread. The seek runs
            // 100 ms later: to mStartLeft under sync, otherwise to 0.
            Handler().postDelayed({
                vv_playback_left.seekToPosition(if (syncVideoEnabled) mStartLeft else 0)
            }, 100)
            iv_playback_left.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
        }
        vv_playback_left.setVideoPath(mLeftVideoUri)
        vv_playback_left.requestFocus(0)
    }

    /**
     * Returns without changes when no second path is set, so a result without a Swing leaves the
     * layout alone.
     */
    private fun initCompareVideoView(position: Int = 0) {
        if (mRightVideoUri.isNullOrEmpty()){
            return
        }

        // Lays out the same compare screen as onCompareClick does with a second video, but leaves
        // mCompareModeEnabled and syncVideoEnabled unchanged.
        fl_playback_left.visibility = View.VISIBLE
        fl_playback_right.visibility = View.VISIBLE
        vv_playback_left.setGap(112f)
        vv_playback_right.setGap(112f)
        cl_right_video.visibility = View.VISIBLE
        ll_add_video.visibility = View.GONE
        iv_dismiss_compare_video.visibility = View.VISIBLE
        iv_sync_video.visibility = View.VISIBLE
        iv_playback.visibility = View.GONE

        vv_playback_right.setProgressBar(progress_bar_right)

        vv_playback_right.setOnPreparedListener {
            if (!syncVideoEnabled) {
                vv_playback_right.seekToPosition(position)
            }
        }

        vv_playback_right.setOnCompletionListener {
            if (syncVideoEnabled) {
                if (!vv_playback_left.isPlaying) {
                    iv_playback.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
                }
            } else {
                iv_playback.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
            }
            Handler().postDelayed({
                vv_playback_right.seekToPosition(if (syncVideoEnabled) mStartRight else 0)
            }, 100)
            iv_playback_right.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
        }
        // The early return guarantees a non-empty path, so the !! cannot fail here.
        vv_playback_right.setVideoPath(mRightVideoUri!!)
        // Both views are opened again after the right path is set, so both prepare and each
        // prepared listener seeks to position unless sync is on.
        vv_playback_right.openVideo()
        vv_playback_left.openVideo()
    }

    /**
     * Under sync, a video behind its start point is first moved to it. Example: with mStartLeft
     * 1500, a current position of 300 seeks to 1500, while 2000 plays on from 2000.
     */
    private fun startVideo(){
        iv_playback.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_circle_large, null))
        iv_playback_left.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_circle_large, null))
        if (syncVideoEnabled && vv_playback_left.currentPosition < mStartLeft) {
            vv_playback_left.seekToPosition(mStartLeft)
        }
        vv_playback_left.start()
    }

    /**
     * Same rule for the right video, using mStartRight; only its own icon changes, because the
     * shared icon is set by startVideo.
     */
    private fun startCompareVideo(){
        iv_playback_right.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_circle_large, null))
        if (syncVideoEnabled && vv_playback_right.currentPosition < mStartRight) {
            vv_playback_right.seekToPosition(mStartRight)
        }
        vv_playback_right.start()
    }

    /**
     * Resets both the shared and the left icon, since either button may have started the left
     * video.
     */
    private fun pauseVideo(){
        iv_playback.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
        iv_playback_left.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
        vv_playback_left.pause()
    }

    private fun pauseCompareVideo(){
        iv_playback_right.setImageDrawable(resources.getDrawable(R.drawable.ic_play_circle_large, null))
        vv_playback_right.pause()
    }

    /**
     * Returns silently for a tour or for another user's swing, matching the greyed icon set in
     * initSwing. An unsynced swing skips the dialog and goes straight to sharing the rendered
     * file.
     */
    private fun shareVideo() {
        if(isTour){
            return
        }
        if (mSwing.user?.userId != PreferencesRepositoryImpl(getSharedPreferences(
                        PreferencesRepositoryImpl::class.java.simpleName, Context.MODE_PRIVATE)).user.userId) {
            return
        }

        if(!mSwing.isSynced){
            shareNative()
            return
        }

        // From API 23 up the dialog uses the platform Material alert overlay theme; older versions
        // use the default builder theme.
        val builder = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            AlertDialog.Builder(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
        } else {
            AlertDialog.Builder(this)
        }
        val view = layoutInflater.inflate(R.layout.dialog_share, null)
        builder.setView(view)
        // The only dialog button dismisses it; the two share choices are clickable text views in
        // the inflated layout.
        builder.setPositiveButton(getString(R.string.swing_dialog_share_cancel)) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        // Opens SearchActivity with the Swing under the key "swing" and then closes the dialog.
        view.findViewById<TextView>(R.id.tv_share_via_catalyst).setOnClickListener {
            startActivity<SearchActivity>("swing" to mSwing)
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tv_share_native).setOnClickListener {
            // A temp URI starting with "http", which also matches https, is shared as a text link.
            // Anything else falls back to rendering and sharing the local file.
            if(mSwing.videoClip?.tempUri != null && mSwing.videoClip!!.tempUri!!.startsWith("http")) {
                ShareCompat.IntentBuilder.from(this@PlaybackActivity)
                        .setSubject(mSwing.title)
                        .setText(mSwing.videoClip!!.tempUri)
                        .setType("text/*")
                        .setChooserTitle("Share video...")
                        .startChooser()
            } else {
                shareNative()
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The rendered copy is kept beside the source as _share.mp4, so /v/a.mp4 gives /v/a_share.mp4,
     * and it is rendered only when absent. replace changes every ".mp4" in the path, and a path
     * without ".mp4" maps to itself, so the existing source is shared unrendered.
     */
    private fun shareNative(){
        if (!File(mLeftVideoUri.replace(".mp4", "_share.mp4")).exists()) {

            val dialog = ProgressDialog(this)
            // The dialog cannot be cancelled, so the user waits for the render to end: completed,
            // cancelled or failed, each dismisses it.
            dialog.setCancelable(false)
            dialog.setTitle("Preparing video...")
            dialog.show()

            val output = mLeftVideoUri.replace(".mp4", "_share.mp4")

            // Renders mLeftVideoUri through a monochrome filter and then a vignette into output,
            // fitting each frame with its aspect ratio kept.
            val mp4Composer = Mp4Composer(mLeftVideoUri, output)
                    .filter(GlFilterGroup(GlMonochromeFilter(), GlVignetteFilter()))
                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                    .listener(object : Mp4Composer.Listener{
                        override fun onProgress(progress: Double) {
                        }

                        override fun onCompleted() {
                            dialog.dismiss()
                            val f=  File(mLeftVideoUri.replace(".mp4", "_share.mp4"))
                            // getUriForFile needs this authority to match a declared FileProvider
                            // and the file to lie under its configured paths; otherwise it throws
                            // IllegalArgumentException.
                            val contentUri = FileProvider.getUriForFile(this@PlaybackActivity, "com.rallarel.SwingCatalyst.fileprovider", f)
                            ShareCompat.IntentBuilder.from(this@PlaybackActivity)
                                    .setStream(contentUri)
                                    .setType("video/*")
                                    .setChooserTitle("Share video...")
                                    .startChooser()
                        }

                        // Cancel and failure only dismiss the dialog: no share starts and nothing
                        // is logged.
                        override fun onCanceled() {
                            dialog.dismiss()
                        }

                        override fun onFailed(exception: Exception) {
                            dialog.dismiss()
                        }

                    })
                    .start()
        } else {
            // A file left by an earlier render is shared at once, without the progress dialog.
            val f = File(mLeftVideoUri.replace(".mp4", "_share.mp4"))
            val contentUri = FileProvider.getUriForFile(this@PlaybackActivity, "com.rallarel.SwingCatalyst.fileprovider", f)
            ShareCompat.IntentBuilder.from(this@PlaybackActivity)
                    .setStream(contentUri)
                    .setType("video/*")
                    .setChooserTitle("Share video...")
                    .startChooser()
        }
    }

    /**
     * EXTRA_URI carries the Swing read in initSwing, EXTRA_VIDEO is the result key for the chosen
     * Swing, and CHOOSE_RIGHT_VIDEO is the request code that onActivityResult checks.
     */
    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_VIDEO = "video"
        const val EXTRA_TOUR = "is_tour"
        const val CHOOSE_RIGHT_VIDEO = 101
    }
}
