/*
 * Shows one swing's details, lets the user fetch its video to local storage and reports download
 * progress. onCreate reads the Swing from the intent before anything else, then setupData fills
 * the labels and picks the thumbnail source. A download click asks for storage permission where
 * needed, then downloadVideo fetches recording data from the view model and startDownload runs
 * MediaTools on a background thread. The listener callbacks hop back to the UI thread to move the
 * progress bar and to restore the header and prompt when the download stops. A running MediaTools
 * download is cancelled on pause or from the cancel dialog.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.tour

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.tools.utils.MediaTools
import com.rallarel.SwingCatalyst.presentation.tools.utils.OnVideoLoadListener
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.rallarel.SwingCatalyst.presentation.tools.utils.hasWritePermission

import kotlinx.android.synthetic.main.activity_tour_details.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class TourDetailsActivity : BaseActivity() {

    /**
     * EXTRA_SWING is the key callers use for the Serializable Swing, and the request code is
     * matched in onRequestPermissionsResult.
     */
    companion object {
        const val EXTRA_SWING = "swing"
        private const val PERMISSIONS_REQUEST_CODE = 101
    }

    /**
     * Assigned in onCreate before setupData and the listeners read it, so every later method can
     * use it without a null check.
     */
    private lateinit var mSwing: Swing

    private val mViewModel: TourDetailsViewModel by viewModel()
    val mAssetRepository: AssetRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour_details)

        // Throws if the extra is absent or is not a Swing, so callers must always supply it.
        mSwing = intent.getSerializableExtra(EXTRA_SWING) as Swing

        setupData()
        initListeners()
    }

    /**
     * Stops a download still running when the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (MediaTools.isRunning()) {
            MediaTools.cancel()
        }
    }

    /**
     * Runs on create and again after a failed or cancelled download. It only ever shows the
     * prompt, and startDownload is where it is hidden.
     */
    fun setupData() {
        tvName.text = mSwing.title
        tvHand.text = mSwing.hand
        tvClub.text = mAssetRepository.getClubNameById(mSwing.clubTypeCode)
        tvAngle.text = mSwing.videoClip?.cameraPositionName
        tvFrameRate.text = mSwing.videoClip?.originalFrameRate.toString()

        if (!mAssetRepository.getSwingVideoFile(mSwing).exists()) {
            clDownloadMessage.visibility = View.VISIBLE
        }
        setVideoThumbnail()
    }

    fun setVideoThumbnail() {
        // Records the expected local path on the clip before checking whether the file exists. The
        // non-null assertion throws when the swing has no video clip.
        mSwing.videoClip!!.tempUri = mAssetRepository.getSwingVideoFile(mSwing).absolutePath
        val videoFile = mAssetRepository.getSwingVideoFile(mSwing)
        // A local file gives a frame taken from the video itself, and otherwise the remote large
        // thumbnail is loaded with Glide.
        if (videoFile.exists()) {
            ivVideoThumbnail.setImageBitmap(ThumbnailUtils
                    .createVideoThumbnail(videoFile.absolutePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND))
        } else {
            Glide.with(this@TourDetailsActivity)
                    .load(mSwing.largeThumbnail)
                    .into(ivVideoThumbnail)
        }
    }

    private fun initListeners() {
        ivBack.setOnClickListener { finish() }
        ivPlaybackIcon.setOnClickListener { goToPlayback() }
        clDownloadMessage.setOnClickListener { onDownloadClick() }
        llButtonPanelBackground.setOnClickListener { onDeleteClick() }
        llCancel.setOnClickListener { onCancelClick() }
    }

    private fun onCancelClick() {
        // The OK button cancels only when a download is actually running, so confirming while idle
        // has no effect.
        AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_cancel_download_message)
                .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.dialog_button_ok) { dialog, _ ->
                    if (MediaTools.isRunning())
                        MediaTools.cancel()
                }
                .create()
                .show()
    }

    private fun onDeleteClick() {
    }

    private fun goToPlayback() {
        // The whole Swing travels under the "uri" key, together with a flag marking the tour flow.
        val intent = Intent(this@TourDetailsActivity, PlaybackActivity::class.java)
        intent.putExtra("uri", mSwing)
        intent.putExtra("is_tour", true)
        startActivity(intent)
    }

    private fun onDownloadClick() {
        // Below API 23 storage permission is granted at install, so the runtime request is made
        // only from M on. Its answer arrives in onRequestPermissionsResult, which then calls
        // downloadVideo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasWritePermission(this@TourDetailsActivity)) {
            requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSIONS_REQUEST_CODE
            )
        } else {
            downloadVideo()
        }

        // The status panel appears at once in both branches, before any permission answer or
        // server reply. downloadVideo hides it again on a missing URL or an error.
        llDownloadStatus.visibility = View.VISIBLE
    }

    private fun downloadVideo() {
        // Observes with the activity as lifecycle owner, with one lambda for a successful response
        // and one for an error.
        mViewModel.getRecordingData(mSwing.videoClip!!.recordingId).observe(this, SObserver<RecordingResponse>(
                {
                    // Only the first clip and its first downloadable video are read. Null lists
                    // give null through the safe calls, but get(0) on an empty list throws.
                    val uri = it.videoClips?.get(0)?.downloadableVideos?.get(0)?.downloadUrl
                    val fileSizeBytes = it.videoClips?.get(0)?.downloadableVideos?.get(0)?.fileSizeBytes

                    // Without a URL, no download starts and the status panel is hidden again.
                    if (!uri.isNullOrEmpty()) {
                        // This fallback is the divisor for progress. With it, 5000 downloaded
                        // bytes show as 50 on the bar.
                        val sizeBytes = fileSizeBytes ?: 10000L
                        startDownload(uri, sizeBytes)
                    } else {
                        llDownloadStatus.visibility = View.GONE
                    }
                },
                {
                    llDownloadStatus.visibility = View.GONE
                    handleError(it)
                }
        ))
    }

    private fun startDownload(uri: String?, sizeBytes: Long) {
        clDownloadMessage.visibility = View.GONE
        showLoadHeader(getString(R.string.explorer_downloading))
        // The download blocks, so it runs inside doAsync, and every view change in the listener
        // goes through uiThread.
        doAsync {
            MediaTools.downloadVideo(
                    mAssetRepository,
                    uri = uri,
                    swing = mSwing,
                    listener = object : OnVideoLoadListener {
                        override fun onProgress(downloadedBytes: Long) {
                            uiThread {
                                // For example, 2,560,000 of 10,240,000 bytes gives 25.0, so the
                                // bar shows 25 and the text reads "2500.00kB / 10000.00kB" in the
                                // default locale's number format.
                                val percent: Double = downloadedBytes * 100.0 / sizeBytes
                                pbLoadProgress.progress = percent.toInt()
                                tvStatusBytes.text = "%.2fkB / %.2fkB".format(
                                        downloadedBytes / 1024.0,
                                        sizeBytes / 1024.0
                                )
                            }
                        }

                        override fun onError(throwable: Throwable) {
                            uiThread {
                                loadingFinished()
                                // The partial file is gone, so the download prompt reappears.
                                setupData()
                            }
                            // Logged from the background thread, outside the uiThread block.
                            logError(throwable)
                        }

                        override fun onCanceled() {
                            uiThread {
                                loadingFinished()
                                setupData()
                            }
                        }

                        override fun onFinished() {
                            uiThread {
                                loadingFinished()
                                // Refreshes the thumbnail, which now comes from the downloaded
                                // local file.
                                setVideoThumbnail()
                            }
                        }
                    })
        }
    }

    /**
     * Hides playback and the button panel while downloading. The max of 100 matches the percentage
     * computed in onProgress.
     */
    private fun showLoadHeader(text: String) {
        ivPlaybackIcon.visibility = View.GONE
        llButtonPanelBackground.visibility = View.GONE
        llDownloadStatus.visibility = View.VISIBLE

        tvDownloadMessage.text = text
        pbLoadProgress.max = 100
    }

    /**
     * Reverses showLoadHeader and is called from each terminal download callback.
     */
    fun loadingFinished() {
        ivPlaybackIcon.visibility = View.VISIBLE
        llButtonPanelBackground.visibility = View.VISIBLE
        llDownloadStatus.visibility = View.GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (result in grantResults) {
                // A single denied permission shows a toast and closes the screen without
                // downloading.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.error_storage_permissions))
                    finish()
                    return
                }
            }
        }

        downloadVideo()
    }

    fun logError(throwable: Throwable) {
        // Tags the entry with the class's simple name and passes the throwable so its stack trace
        // is logged.
        Log.e(TourDetailsActivity::class.java.simpleName, throwable.message, throwable)
    }
}
