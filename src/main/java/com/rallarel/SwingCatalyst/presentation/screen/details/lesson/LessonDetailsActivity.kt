/*
 * Shows the details of one Swing passed in the launching intent and lets the owner play, download,
 * cancel, share or delete its video clip. onCreate reads the Swing into mSwing, then setupData
 * picks between a thumbnail view and a corrupted-file view, initListeners wires the buttons, and
 * getCreatorInfo fills in the creator's avatar and city. Downloads go onDownloadClick → permission
 * check → downloadVideo (view model lookup) → startDownload, which runs MediaTools on a background
 * thread and hops back to the UI thread for progress and completion. Sharing checks ownership,
 * then either sends a link or builds a watermarked "_share.mp4" copy beside the local file and
 * shares it through a FileProvider URI.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.lesson

import android.Manifest
import android.content.Intent
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.daasuu.mp4compose.composer.Mp4Composer
import com.daasuu.mp4compose.filter.GlWatermarkFilter
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.repository.PreferencesRepositoryImpl
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDate
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.MediaTools
import com.rallarel.SwingCatalyst.presentation.tools.utils.OnVideoLoadListener
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar
import com.rallarel.SwingCatalyst.presentation.tools.utils.hasWritePermission

import java.io.File

import kotlinx.android.synthetic.main.activity_lesson_details.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LessonDetailsActivity : BaseActivity() {

    companion object {
        /**
         * Key used both to read the incoming Swing in onCreate and to pass it on to SearchActivity
         * when sharing inside the app.
         */
        const val EXTRA_SWING = "swing"
        /**
         * Matched in onRequestPermissionsResult to recognise the storage request made by
         * onDownloadClick.
         */
        private const val PERMISSIONS_REQUEST_CODE = 101
    }

    private val mViewModel: LessonDetailsViewModel by viewModel()
    /**
     * Resolves and removes the local video file for a Swing; setupData, setVideoThumbnail,
     * startDownload and cancel all go through it.
     */
    val mAssetRepository: AssetRepository by inject()
    /**
     * Assigned in onCreate before any other method runs; every other method reads it, so touching
     * it earlier throws.
     */
    private lateinit var mSwing: Swing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_details)
        // The cast fails if the extra is missing or is not a Swing.
        mSwing = intent.getSerializableExtra(EXTRA_SWING) as Swing

        // setupData must run before initListeners, which wires the playback, download, share,
        // delete and cancel buttons only when the clip exists.
        setupData()
        initListeners()
        getCreatorInfo()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen stops any MediaTools job still running, such as an unfinished
        // download.
        if (MediaTools.isRunning())
            MediaTools.cancel()
    }

    fun setupData() {
        tvTitle.text = mSwing.title
        // The non-null assertion throws if the Swing has no recording time.
        tvDate.text = getDate(mSwing.recordedDateTime!!)
        tvUserName.text = mSwing.creator?.fullName
        tvComment.text = mSwing.comment

        // Without a video clip there is nothing to show or download, so the screen switches to the
        // corrupted-file state.
        if (mSwing.videoClip != null) {

            tvFileCorrupted.visibility = View.GONE
            val asset = mAssetRepository.getSwingVideoFile(mSwing)
            // A missing local file means the clip has not been downloaded yet, so the download
            // prompt is shown.
            if (!asset.exists()) {
                clDownloadMessage.visibility = View.VISIBLE
            }

            // Sharing is offered only when the Swing's user matches the user stored in local
            // preferences; shareVideo repeats the same check before acting.
            if (mSwing.user != null) {
                val userId = mSwing.user!!.userId
                val local = PreferencesRepositoryImpl(getSharedPreferences(PreferencesRepositoryImpl::class.java.simpleName, MODE_PRIVATE))
                if (userId != local.user.userId) {
                    ll_containerShare.makeVisible(false)
                }
            } else {
                ll_containerShare.makeVisible(false)
            }

            loadCircleAvatar(this, ivUserAvatar, mSwing.creator?.avatarUrl)
            // Besides setting the image, this records the local path in tempUri, which the share
            // code later reads.
            setVideoThumbnail()

        } else {
            loadFileCorrupted()
        }
    }

    private fun loadFileCorrupted() {
        ivPlaybackIcon.visibility = View.GONE
        llButtonPanelBackground.visibility = View.GONE
        tvFileCorrupted.visibility = View.VISIBLE
    }

    private fun getCreatorInfo() {
        // Creator details are only fetched when the Swing names a creator; a failed lookup leaves
        // the fields from setupData in place.
        if (mSwing.creator == null)
            return

        mViewModel.getUser().observe(this, SObserver(
            onSuccess = {
                updateUserInfo(it)
            },
            onError = {
                // errors are ignored here
            }
        ))
    }

    private fun updateUserInfo(user: User) {
        loadCircleAvatar(this, ivUserAvatar, user.avatarUrl)
        tvLocation.text = user.city
    }

    fun setVideoThumbnail() {
        val file = mAssetRepository.getSwingVideoFile(mSwing)
        // tempUri is set to the local path whether or not the file exists yet; shareNative derives
        // its "_share.mp4" path from this value.
        mSwing.videoClip!!.tempUri = file.absolutePath
        if (file.exists()) {
            // A downloaded clip supplies its own frame as the thumbnail; otherwise the remote
            // largeThumbnail is loaded with Glide.
            ivVideoThumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(mSwing.videoClip!!.tempUri, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND))

        } else {
            Glide.with(this).load(mSwing.largeThumbnail).into(ivVideoThumbnail)
        }
    }

    private fun initListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        if (mSwing.videoClip != null) {
            ivPlaybackIcon.setOnClickListener {
                goToPlayback()
            }

            clDownloadMessage.setOnClickListener {
                onDownloadClick()
            }

            ll_containerShare.setOnClickListener {
                shareVideo()
            }

            ll_containerDelete.setOnClickListener {
                onDeleteClick()
            }

            llCancel.setOnClickListener {
                onCancelClick()
            }
        }
    }

    private fun onCancelClick() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.dialog_cancel_download_message)
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                cancel()
                if (MediaTools.isRunning())
                    MediaTools.cancel()
            }
            .create()
            .show()
    }

    private fun goToPlayback() {
        val intent = Intent(this, PlaybackActivity::class.java)
        // The extra key is "uri", but the value is the whole Swing.
        intent.putExtra("uri", mSwing)
        startActivity(intent)
    }

    private fun onDownloadClick() {
        // On API 23 and later, storage permission is requested first and the download starts from
        // onRequestPermissionsResult; older versions start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasWritePermission(this)) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_CODE
            )
        } else {
            downloadVideo()
        }

        // The status area is shown in both branches, including while the permission prompt is
        // open.
        llDownloadStatus.visibility = View.VISIBLE
    }

    private fun downloadVideo() {
        mViewModel.getRecordingData(mSwing.videoClip!!.recordingId).observe(this, SObserver(
            onSuccess = { response ->
                val url = response.videoClips?.get(0)?.downloadableVideos?.get(0)?.downloadUrl
                val sizeBytes = response.videoClips?.get(0)?.downloadableVideos?.get(0)?.fileSizeBytes
                url?.let {url ->
                    if (url.isNotEmpty()) {
                        // When the size is unknown, 10000 bytes is used as the total, so progress
                        // is measured against that figure.
                        startDownload(url, sizeBytes ?: 10000)
                    }
                }
                if (url.isNullOrEmpty()) llDownloadStatus.visibility = View.GONE
            },
            onError = { error ->
                llDownloadStatus.visibility = View.GONE
                handleError(error)
            }
        ))
    }

    private fun startDownload(urlString: String, sizeBytes: Long) {
        clDownloadMessage.visibility = View.GONE
        showLoadHeader(getString(R.string.explorer_downloading))

        // The download runs off the main thread, and each listener callback wraps its view updates
        // in uiThread.
        doAsync {
            MediaTools.downloadVideo(mAssetRepository, urlString, mSwing, object: OnVideoLoadListener {
                override fun onProgress(loaded: Long) {
                    // Example: loaded 512000 of sizeBytes 1024000 gives 50.0, so the bar shows 50
                    // and the text reads "500.00kB / 1000.00kB".
                    val percent = loaded * 100.0 / sizeBytes
                    uiThread {
                        pbLoadProgress.progress =  percent.toInt()
                        val progress = loaded / 1024.0
                        val total = sizeBytes / 1024.0
                        tvStatusBytes.text = String.format("%.2fkB / %.2fkB", progress, total)
                    }
                }

                override fun onFinished() {
                    // The file now exists, so the thumbnail is rebuilt from the local video.
                    uiThread {
                        loadingFinished()
                        setVideoThumbnail()
                    }
                }

                override fun onCanceled() {
                    uiThread {
                        loadingFinished()
                        // setupData rebuilds the screen from the file's current state, bringing
                        // back the download prompt when no file remains.
                        setupData()
                    }
                }

                override fun onError(t: Throwable) {
                    uiThread {
                        loadingFinished()
                        // As after a cancel, the partial file is gone, so the download prompt
                        // reappears.
                        setupData()
                    }
                    // Logged from the callback's thread, outside the uiThread block.
                    logError(t)
                }
            })
        }
    }

    private fun showLoadHeader(text: String) {
        ivPlaybackIcon.visibility = View.GONE
        llButtonPanelBackground.visibility = View.GONE
        llDownloadStatus.visibility = View.VISIBLE
        tvDownloadMessage.text = text
        // The bar's maximum of 100 matches the percentage values set in onProgress.
        pbLoadProgress.max = 100
    }

    fun loadingFinished() {
        ivPlaybackIcon.visibility = View.VISIBLE
        llButtonPanelBackground.visibility = View.VISIBLE
        llDownloadStatus.visibility = View.GONE
    }

    private fun onDeleteClick() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.dialog_delete_lesson_message)
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ ->
                dialog.dismiss()
                // Deletion is done by server id; only a true result closes the screen, and a false
                // result leaves it open with no message.
                mViewModel.deleteLesson(mSwing.swingServerId).observe(this, SObserver(
                        onSuccess = {
                            if (it)
                                onBackPressed()
                        },
                        onError = { error ->
                            handleError(error)
                        }
                ))
            }
            .create()
            .show()
    }

    /**
     * Drops the local file and returns the screen to its not-downloaded state: the thumbnail and
     * controls are hidden and the download prompt is shown.
     */
    private fun cancel() {
        mAssetRepository.removeSwingVideoFile(mSwing)
        ivPlaybackIcon.visibility = View.GONE
        llButtonPanelBackground.visibility = View.GONE
        llDownloadStatus.visibility = View.GONE
        clDownloadMessage.visibility = View.VISIBLE
        ivVideoThumbnail.visibility = View.GONE
        tvDownloadMessage.text = getString(R.string.explorer_download_message)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any denied grant shows a toast and closes the screen; if all are granted, and for any
        // other request code, execution falls through to downloadVideo.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            grantResults.forEach {
                if (it != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.error_storage_permissions))
                    finish()
                    return
                }
            }
        }
        downloadVideo()
    }

    fun logError(t: Throwable) {
        // Uses the class name as the log tag.
        Log.e(LessonDetailsActivity::class.java.simpleName, t.message, t)
    }

    private fun shareVideo() {

        // Only the Swing's owner may share; anyone else returns here with no feedback.
        if (mSwing.user != null) {
            val userId = mSwing.user!!.userId

            val local = PreferencesRepositoryImpl(getSharedPreferences(PreferencesRepositoryImpl::class.java.simpleName, MODE_PRIVATE))
            if (userId != local.user.userId) {
                return
            }
        } else {
            return
        }

        val builder = AlertDialog.Builder(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
        val view = layoutInflater.inflate(R.layout.dialog_share, null)
        builder.setView(view)

        builder.setPositiveButton(getString(R.string.swing_dialog_share_cancel)) { dialog, _ ->
            dialog.dismiss()
        }

        val alertDialog = builder.create()

        view.findViewById<TextView>(R.id.tv_share_via_catalyst).setOnClickListener {
            // Passes the Swing on to SearchActivity for sharing within the app.
            startActivity<SearchActivity>(EXTRA_SWING to mSwing)
            alertDialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tv_share_native).setOnClickListener {

            val shareTmp = mSwing.videoClip?.tempUri
            // A tempUri that begins with "http" is shared as a text link; anything else is treated
            // as a local file and goes through shareNative.
            if (shareTmp != null && shareTmp.startsWith("http")) {

                ShareCompat.IntentBuilder.from(this)
                    .setSubject(mSwing.title)
                    .setText(mSwing.videoClip!!.tempUri)
                    .setType("text/*")
                    .setChooserTitle("Share video...")
                    .startChooser()

            } else {
                shareNative()
            }
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun shareNative() {
        // The share copy sits beside the local file, e.g. /x/abc.mp4 becomes /x/abc_share.mp4; an
        // existing copy is reused without encoding again.
        val shareTmp = mSwing.videoClip?.tempUri?.replace(".mp4", "_share.mp4")
        if (!File(shareTmp).exists()) {
            val progressDialog = ProgressDialog(this)
            // The dialog cannot be dismissed by the user, so only the composer callbacks close it.
            progressDialog.setCancelable(false)
            progressDialog.setTitle("Preparing video...")
            progressDialog.show()

            val logo = BitmapFactory.decodeResource(
                resources,
                R.drawable.ic_logo
            )

            // Re-encodes the local clip into the share copy with the logo burned in.
            Mp4Composer(mSwing.videoClip!!.tempUri, mSwing.videoClip!!.tempUri?.replace(".mp4", "_share.mp4"))
                .filter(
                    GlWatermarkFilter(
                        Bitmap.createScaledBitmap(logo, 300, 57, false),
                        GlWatermarkFilter.Position.RIGHT_BOTTOM
                    )
                )
                .listener(object : Mp4Composer.Listener {

                    override fun onProgress(progress: Double) {
                    }

                    override fun onCanceled() {
                        progressDialog.dismiss()
                    }

                    override fun onCompleted() {
                        progressDialog.dismiss()

                        val file = File(mSwing.videoClip!!.tempUri?.replace(".mp4", "_share.mp4"))
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile throws.
                        val uri = FileProvider.getUriForFile(this@LessonDetailsActivity, "com.rallarel.SwingCatalyst.fileprovider", file)

                        ShareCompat.IntentBuilder.from(this@LessonDetailsActivity)
                            .setStream(uri)
                            .setType("video/*")
                            .setChooserTitle("Share video...")
                            .startChooser()
                    }

                    override fun onFailed(exception: Exception) {
                        progressDialog.dismiss()
                        // A partial copy would otherwise be reused by the next share.
                        File(shareTmp).delete()
                        // The error toast is posted to the UI thread.
                        runOnUiThread { errorToast(exception) }
                    }

                })
                .start()

        } else {
            val file = File(mSwing.videoClip!!.tempUri?.replace(".mp4", "_share.mp4"))
            // An existing share copy is handed straight to the chooser as a video stream.
            val uri = FileProvider.getUriForFile(this, "com.rallarel.SwingCatalyst.fileprovider", file)

            ShareCompat.IntentBuilder.from(this)
                .setStream(uri)
                .setType("video/*")
                .setChooserTitle("Share video...")
                .startChooser()
        }
    }
}
