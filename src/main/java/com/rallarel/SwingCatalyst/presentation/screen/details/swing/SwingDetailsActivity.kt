/*
 * Shows one swing recording and lets its owner edit the title, club, hand and comment, upload a
 * local video, download a server video, share it or delete it. The swing comes in as a
 * serializable intent extra and is held in mSwing, which every handler reads and changes in place.
 * Edits stay in the views until the save button copies them into mSwing and passes it to the view
 * model. Server calls return LiveData observed with SObserver, whose first lambda gets the value
 * and second the error. Uploads and downloads run as background tasks that get this activity,
 * which is why several members are internal.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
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
import com.rallarel.SwingCatalyst.data.api.model.request.CreateSwingRequest
import com.rallarel.SwingCatalyst.data.api.model.response.CreateSwingResponse
import com.rallarel.SwingCatalyst.data.repository.PreferencesRepositoryImpl
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.club.ClubActivity
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.afterTextChanged
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDate
import com.rallarel.SwingCatalyst.presentation.tools.ext.hide
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.MediaTools
import com.rallarel.SwingCatalyst.presentation.tools.utils.getFileName
import com.rallarel.SwingCatalyst.presentation.tools.utils.getFileSize
import com.rallarel.SwingCatalyst.presentation.tools.utils.hasWritePermission
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadVideoThumbnailBitmap
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver

import java.io.File

import kotlinx.android.synthetic.main.activity_swing_details.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SwingDetailsActivity : BaseActivity() {

    /**
     * Set from the intent in onCreate before anything else reads it; update() later swaps it for
     * the reloaded server copy, keeping the local id.
     */
    internal lateinit var mSwing: Swing
    /**
     * -1 means no club was picked in ClubActivity; onActivityResult sets it and updateSwing
     * applies it only when it differs from the stored code.
     */
    private var mChangedClubId: Int = -1
    private val mViewModel: SwingDetailsViewModel by viewModel()
    internal val mAssetRepository: AssetRepository by inject()

    companion object {
        const val EXTRA_SWING = "swing"
        const val EXTRA_DOWNLOAD = "download"
        // Separate codes let onRequestPermissionsResult and onActivityResult tell their callbacks
        // apart.
        private const val PERMISSIONS_REQUEST_CODE = 101
        private const val CLUB_REQUEST_CODE = 102
        private const val TAG = "SwingDetailsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swing_details)
        // A missing or mistyped extra makes this cast throw, so the screen can't open without a
        // swing.
        mSwing = intent.getSerializableExtra(EXTRA_SWING) as Swing

        // Views are filled before the listeners are attached, so the initial setText calls don't
        // trigger checkDataChanged and the save button starts hidden.
        setupData()
        initListeners()
        getCreatorInfo()
        // Callers can pass EXTRA_DOWNLOAD to start the download (with its permission check) as
        // soon as the screen opens.
        if (intent.getBooleanExtra(EXTRA_DOWNLOAD, false)) {
            onDownloadClick()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any running MediaTools job when the screen leaves the foreground, so it doesn't
        // keep working for a hidden activity.
        if (MediaTools.isRunning()) MediaTools.cancel()
    }

    internal fun setupData() {
        et_itemName.setText(mSwing.title)
        // The non-null assertion throws if the swing has no recording time.
        tv_itemDate.text = getDate(mSwing.recordedDateTime!!)
        tv_itemCreatorName.text = mSwing.creator?.fullName
        tv_clubName.text = mSwing.clubType
        et_itemComment.setText(mSwing.comment)
        ll_containerUpload.hide(mSwing.isSynced)

        // Only the owner of the swing may share it
        if (mSwing.user == null ||
            mSwing.user!!.userId != PreferencesRepositoryImpl(getSharedPreferences(PreferencesRepositoryImpl::class.java.simpleName, MODE_PRIVATE)).user.userId
        ) {
            ll_containerShare.makeVisible(false)
        }

        // The download banner shows only when the swing's video still needs fetching.
        cl_downloadMessage.makeVisible(mSwing.needDownload(mAssetRepository))

        // The creator's avatar is shown first and may be replaced when getCreatorInfo returns
        // fresh user data.
        loadCircleAvatar(this, iv_itemCreatorAvatar, mSwing.creator!!.avatarUrl)
        setVideoThumbnail()
        setHand()
    }

    private fun getCreatorInfo() {
        // Swings without a user skip the lookup and keep what setupData showed.
        val userId = mSwing.user?.userId ?: return
        // The empty error lambda drops lookup failures silently, leaving the creator avatar in
        // place.
        mViewModel.getUser(userId).observe(this, SObserver(::updateUserInfo, { }))
    }

    private fun updateUserInfo(user: User) {
        loadCircleAvatar(this, iv_itemCreatorAvatar, user.avatarUrl)
        tv_itemLocation.text = user.city
    }

    /**
     * "Undefined" is rewritten to "Right" in mSwing itself, so later comparisons treat it as
     * right-handed. Null or any other value falls to the else branch and checks left. Example:
     * hand null shows left, and handCheckedChanged then stays false whichever button is checked.
     */
    private fun setHand() {
        if (mSwing.hand != null) {
            if (mSwing.hand.equals("Undefined")) {
                mSwing.hand = "Right"
                rg_hand.check(R.id.rb_right)
            }
        }
        when (mSwing.hand) {
            "Right" -> {
                rg_hand.check(R.id.rb_right)
            }
            else -> {
                rg_hand.check(R.id.rb_left)
            }
        }
    }

    private fun setVideoThumbnail() {
        // A local file, when present, gives the thumbnail straight from the video; otherwise Glide
        // loads the server's large thumbnail.
        if (mSwing.videoClip?.tempUri != null) {
            iv_itemThumb.setImageBitmap(loadVideoThumbnailBitmap(mSwing.videoClip!!.tempUri!!))
        } else {
            Glide.with(this)
                .load(mSwing.largeThumbnail)
                .into(iv_itemThumb)
        }
    }

    private fun initListeners() {
        iv_back.setOnClickListener { finish() }
        iv_openPlayback.setOnClickListener { goToPlayback() }
        ll_containerUpload.setOnClickListener { uploadAndCreateSwing() }
        ll_rightInfo.setOnClickListener { cancel() }
        cl_downloadMessage.setOnClickListener { onDownloadClick() }
        ll_containerShare.setOnClickListener { shareVideo() }
        ll_containerDelete.setOnClickListener { deleteSwing() }
        ll_containerClub.setOnClickListener { goToClubsWithResult() }

        // Each edit re-runs checkDataChanged, so the save button shows while any field differs
        // from mSwing and hides again when edits are undone.
        et_itemName.afterTextChanged { _ ->
            checkDataChanged()
        }
        tv_clubName.afterTextChanged { _ ->
            checkDataChanged()
        }
        et_itemComment.afterTextChanged { _ ->
            checkDataChanged()
        }
        rg_hand.setOnCheckedChangeListener { _, _ ->
            checkDataChanged()
        }
        tv_saveChanges.setOnClickListener { updateSwing() }

    }

    private fun goToPlayback() {
        val intent = Intent(this, PlaybackActivity::class.java)
        // The whole swing goes under the "uri" key, not just a URI.
        intent.putExtra("uri", mSwing)
        startActivity(intent)
    }

    private fun goToClubsWithResult() {
        val intent = Intent(this, ClubActivity::class.java)
        // The current club code is passed along; the chosen club comes back in onActivityResult.
        intent.putExtra("club_id", mSwing.clubTypeCode)
        startActivityForResult(intent, CLUB_REQUEST_CODE)
    }

    private fun cancel() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.dialog_cancel_download_message)
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.dialog_button_ok) { _, _ -> if (MediaTools.isRunning()) MediaTools.cancel() }
            .create()
            .show()
    }

    /**
     * Upload asks for a SAS URL for the local file's name and starts UploadVideoTask with it; the
     * spinner is hidden on every path.
     */
    private fun uploadAndCreateSwing() {
        showProgress()
        // Assumes a local clip exists; the assertion throws otherwise.
        val fileName = getFileName(mSwing.videoClip!!.tempUri!!)
        if (fileName != null) {
            mViewModel.getSasUrlForUpload(fileName).observe(
                this, SObserver(
                    { sasUrl ->
                        hideProgress()
                        // An empty SAS URL ends the flow without a message.
                        if (sasUrl.isNotEmpty()) {
                            showLoadHeader(getString(R.string.explorer_uploading))
                            startUpload(sasUrl)
                        }
                    },
                    { error ->
                        hideProgress()
                        handleError(error)
                    }
                )
            )
        } else {
            hideProgress()
        }
    }

    private fun onDownloadClick() {
        // Runtime storage permission is requested only on Android 6.0 and later; earlier versions
        // go straight to downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !hasWritePermission(this)
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE)
        } else {
            downloadVideo()
        }
    }

    private fun deleteSwing() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.dialog_delete_swing_message)
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ ->
                dialog.dismiss()
                // Synced swings are deleted on the server first and the callbacks get this
                // activity; unsynced ones exist only locally and are removed at once.
                if (mSwing.isSynced) {
                    mViewModel.deleteServerSwing(mSwing.swingServerId)
                        .observe(this, SObserver(DeleteLocalCallback(this), HandleErrorCallback(this)))
                } else {
                    deleteLocal()
                }
            }
            .create()
            .show()
    }

    /**
     * Example: title null and the field empty gives "" vs "", so nothing changed; typing "a" shows
     * the save button, deleting it hides it again.
     */
    private fun checkDataChanged() {
        // A field shows "" for a null stored value, so null counts as "".
        if (et_itemName.text.toString() != (mSwing.title ?: "") ||
            tv_clubName.text.toString() != (mSwing.clubType ?: "") ||
            handCheckedChanged() ||
            et_itemComment.text.toString() != (mSwing.comment ?: "")
        ) {
            tv_saveChanges.visibility = View.VISIBLE
        } else {
            tv_saveChanges.visibility = View.GONE
        }
    }

    private fun updateSwing() {
        // Blank names are ignored and kept names are trimmed, e.g. "  Drive " becomes "Drive".
        if (et_itemName.text.toString().trim().isNotEmpty()) {
            if (mSwing.title != et_itemName.text.toString().trim()) {
                mSwing.title = et_itemName.text.toString().trim()
            }
        }
        // The club name shown in the view is stored only alongside a newly picked id, never on its
        // own.
        if (mChangedClubId != -1) {
            if (mSwing.clubTypeCode != mChangedClubId) {
                mSwing.clubTypeCode = mChangedClubId
                mSwing.clubType = tv_clubName.text.toString()
            }
        }
        // The hand is written only when the stored value is "Left" or "Right" and the radio shows
        // the other.
        if (handCheckedChanged()) {
            if (rg_hand.checkedRadioButtonId == R.id.rb_left) {
                mSwing.hand = "Left"
            } else {
                mSwing.hand = "Right"
            }
        }
        // The comment is always stored trimmed; a null comment with an empty field becomes "",
        // since "" differs from null.
        if (mSwing.comment != et_itemComment.text.toString().trim()) {
            mSwing.comment = et_itemComment.text.toString().trim()
        }
        // The button is hidden first because the fields now match mSwing; the view model handles
        // saving.
        tv_saveChanges.visibility = View.GONE
        mViewModel.updateSwing(mSwing)
    }

    private fun startUpload(urlString: String) {
        // doAsync runs the task on a background thread; the null handler means no extra exception
        // callback.
        doAsync(
            null,
            UploadVideoTask(this, urlString)
        )
    }

    private fun startDownload(urlString: String, sizeBytes: Long) {
        // The banner is hidden so the download can't be started twice from it while one is
        // running.
        cl_downloadMessage.visibility = View.GONE
        showLoadHeader(getString(R.string.explorer_downloading))
        doAsync(
            null,
            DownloadVideoTask(this, urlString, sizeBytes)
        )
    }

    private fun showLoadHeader(text: String) {
        iv_openPlayback.visibility = View.GONE
        ll_previewButtons.visibility = View.GONE
        cl_loadInfo.visibility = View.VISIBLE
        tv_status.text = text
        // Progress is shown as a percentage, so the bar runs from 0 to 100.
        pb_loadProgress.max = 100
    }

    /**
     * Undoes showLoadHeader once a transfer ends, bringing back the playback and preview controls.
     */
    internal fun loadingFinished() {
        iv_openPlayback.visibility = View.VISIBLE
        ll_previewButtons.visibility = View.VISIBLE
        cl_loadInfo.visibility = View.GONE
    }


    /**
     * Builds the create request from mSwing plus the uploaded file's URL; any hand other than
     * "Right" is sent as HAND_LEFT, a null comment as "", and a missing file name as "randomName".
     * Camera and frame fields are fixed values, not read from the clip.
     */
    internal fun createServerSwing(urlString: String) {
        showProgress()
        val request = CreateSwingRequest(
            clubType = mSwing.clubTypeCode,
            comment = mSwing.comment ?: "",
            handedness = if (mSwing.hand == "Right") User.HAND_RIGHT else User.HAND_LEFT,
            title = mSwing.title!!,
            videoClips = listOf(
                CreateSwingRequest.VideoClip(
                    cameraBrand = "android",
                    cameraPositionName = "cameraPositionName",
                    cameraType = 6,
                    fileName = getFileName(mSwing.videoClip!!.tempUri!!) ?: "randomName",
                    fileSizeBytes = getFileSize(mSwing.videoClip!!.tempUri!!),
                    fileUploadUrl = urlString,
                    originalFrameRate = 30,
                    originalHeight = 1024,
                    originalWidth = 1280
                )
            )
        )
        mViewModel.createServerSwing(request).observe(
            this, SObserver(
                { response: CreateSwingResponse ->
                    hideProgress()
                    if (response.success) {
                        // Only the first returned clip's id is kept, so a successful response is
                        // expected to list at least one clip.
                        mSwing.swingServerId = response.id
                        mSwing.videoClip!!.videoClipId = response.videoClips[0].id
                        // Move the uploaded temp file to its permanent location
                        val file = File(mSwing.videoClip!!.tempUri!!)
                        // The temp file is renamed to the repository's path for this swing, which
                        // can depend on the server id just set, and the new path is stored so
                        // later reads find the video.
                        val swingVideoFile = mAssetRepository.getSwingVideoFile(mSwing)
                        file.renameTo(swingVideoFile)
                        mSwing.videoClip!!.tempUri = swingVideoFile.absolutePath
                        // Saved locally first, then update() reloads the server's version of the
                        // swing.
                        mViewModel.updateSwing(mSwing)
                        update()
                    } else {
                        showToast(getString(R.string.error_server))
                    }
                },
                { error ->
                    hideProgress()
                    handleError(error)
                }
            )
        )
    }

    private fun update() {
        // Reloads the swing by its new server id; failures go to handleError and the saved local
        // copy stays as it was.
        mViewModel.getSwingData(mSwing.swingServerId).observe(
            this, SObserver(
                { swing ->
                    mSwing = swing.apply { swingLocalId = mSwing.swingLocalId }
                    // The reloaded swing replaces mSwing under the stored row's id, and the local
                    // file path is put back onto it before saving, so the stored record still finds
                    // the video on disk.
                    mSwing.videoClip!!.tempUri = mAssetRepository.getSwingVideoFile(mSwing).absolutePath
                    mViewModel.updateSwing(mSwing)
                },
                { error ->
                    handleError(error)
                }
            )
        )
    }

    /**
     * The URL and size come from the first clip's first downloadable video; a null at any level
     * gives no URL, and then no download starts.
     */
    private fun downloadVideo() {
        mViewModel.getRecordingData(mSwing.videoClip!!.recordingId).observe(
            this, SObserver(
                { recording ->
                    val downloadUrl = recording.videoClips?.get(0)?.downloadableVideos?.get(0)?.downloadUrl
                    val fileSize = recording.videoClips?.get(0)?.downloadableVideos?.get(0)?.fileSizeBytes
                    if (!downloadUrl.isNullOrEmpty()) {
                        // The file format follows the URL suffix: ".avi" stays ".avi" and anything
                        // else is treated as ".mp4".
                        if (downloadUrl.endsWith(".avi")) {
                            mSwing.format = ".avi"
                        } else {
                            mSwing.format = ".mp4"
                        }
                        // An unknown size falls back to 10000 bytes for the progress calculation.
                        startDownload(downloadUrl, fileSize ?: 10000)
                    }
                },
                { error ->
                    handleError(error)
                }
            )
        )
    }

    /**
     * Any denied permission shows a toast and closes the screen. Other request codes, or an empty
     * result list, fall through to downloadVideo.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray    ) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.error_storage_permissions))
                    finish()
                    return
                }
            }
        }
        downloadVideo()
    }

    /**
     * Points the clip at the repository's file for this swing, saves the swing locally, then
     * redraws the thumbnail from that file.
     */
    internal fun createSwing() {
        mSwing.videoClip!!.tempUri = mAssetRepository.getSwingVideoFile(mSwing).absolutePath
        mViewModel.createSwing(mSwing)
        setVideoThumbnail()
    }

    /**
     * True only when the stored hand is exactly "Left" or "Right" and the radio shows the other,
     * e.g. stored "Left" with rb_right checked.
     */
    private fun handCheckedChanged(): Boolean {
        Log.d("handCheckedChanged", "Checked: " +(rg_hand.checkedRadioButtonId == R.id.rb_right))
        Log.d("handCheckedChanged", "Checked: " +mSwing.hand)
        if ((mSwing.hand.equals("Left") && rg_hand.checkedRadioButtonId == R.id.rb_right) ||
            (mSwing.hand.equals("Right") && rg_hand.checkedRadioButtonId == R.id.rb_left) ) { return true }
        return false
    }

    /**
     * Removes the swing through the view model and leaves the screen, since there is nothing left
     * to show.
     */
    internal fun deleteLocal() {
        mViewModel.deleteSwing(mSwing)
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == CLUB_REQUEST_CODE) && (resultCode == RESULT_OK) && (data != null)) {
            // Setting the name fires the text listener, so the save button appears; the id is held
            // until updateSwing.
            tv_clubName.text = (data.getSerializableExtra("club") as Club).name
            mChangedClubId = (data.getSerializableExtra("club") as Club).id
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun shareVideo() {
        // Same owner check as setupData; for anyone else the tap does nothing.
        if (mSwing.user != null && mSwing.user!!.userId ==
            PreferencesRepositoryImpl(getSharedPreferences(PreferencesRepositoryImpl::class.java.simpleName, MODE_PRIVATE)).user.userId
        ) {
            // Synced swings get a choice between sharing inside the app via SearchActivity and
            // sharing outside it; unsynced swings go straight to the watermarked file share.
            if (mSwing.isSynced) {
                val builder = AlertDialog.Builder(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
                val dialogView = layoutInflater.inflate(R.layout.dialog_share, null)
                builder.setView(dialogView)
                builder.setPositiveButton(getString(R.string.swing_dialog_share_cancel)) { dialog, _ -> dialog.dismiss() }
                val alertDialog = builder.create()
                dialogView.findViewById<TextView>(R.id.tv_share_via_catalyst).setOnClickListener {
                    startActivity<SearchActivity>("swing" to mSwing)
                    alertDialog.dismiss()
                }
                dialogView.findViewById<TextView>(R.id.tv_share_native).setOnClickListener {
                    // An http path is shared as a text link. No path shows the download hint. A
                    // local path is watermarked and shared as a file.
                    if (mSwing.videoClip?.tempUri != null && mSwing.videoClip!!.tempUri!!.startsWith("http")) {
                        ShareCompat.IntentBuilder.from(this@SwingDetailsActivity)
                            .setSubject(mSwing.title)
                            .setText(mSwing.videoClip!!.tempUri)
                            .setType("text/*")
                            .setChooserTitle("Share video...")
                            .startChooser()
                    } else if (mSwing.videoClip?.tempUri == null) {
                        // A synced swing that is not downloaded has no local file to share yet.
                        showToast(getString(R.string.explorer_download_message))
                    } else {
                        shareNative()
                    }
                    alertDialog.dismiss()
                }
                alertDialog.show()
            } else {
                shareNative()
            }
        }
    }


    private fun shareNative() {
        // The watermarked copy is kept next to the original and reused once created
        val shareFile = File(mSwing.videoClip!!.tempUri!!.replace(".mp4", "_share.mp4"))
        if (!shareFile.exists()) {
            // The non-cancelable dialog blocks the screen while the watermarked copy is encoded.
            val progressDialog = ProgressDialog(this)
            progressDialog.setCancelable(false)
            progressDialog.setTitle("Preparing video...")
            progressDialog.show()
            // The logo is scaled to 300 by 57 pixels and placed at the bottom right of every
            // frame.
            val watermark = BitmapFactory.decodeResource(resources, R.drawable.ic_logo)
            Mp4Composer(mSwing.videoClip!!.tempUri!!, mSwing.videoClip!!.tempUri!!.replace(".mp4", "_share.mp4"))
                .filter(GlWatermarkFilter(Bitmap.createScaledBitmap(watermark, 300, 57, false),GlWatermarkFilter.Position.RIGHT_BOTTOM))
                .listener(object : Mp4Composer.Listener {
                    override fun onProgress(progress: Double) {
                    }

                    // The finished file is exposed through the app's FileProvider authority so the
                    // receiving app can read it, then offered in a chooser.
                    override fun onCompleted() {
                        progressDialog.dismiss()
                        val mediaFile = File(mSwing.videoClip!!.tempUri!!.replace(".mp4", "_share.mp4"))
                        val videoURI = FileProvider.getUriForFile(this@SwingDetailsActivity, "com.rallarel.SwingCatalyst.fileprovider", mediaFile)
                        ShareCompat.IntentBuilder.from(this@SwingDetailsActivity)
                            .setStream(videoURI)
                            .setType("video/*")
                            .setChooserTitle("Share video...")
                            .startChooser()
                    }

                    // A cancelled encode just closes the dialog.
                    override fun onCanceled() {
                        progressDialog.dismiss()
                    }

                    override fun onFailed(exception: Exception) {
                        progressDialog.dismiss()
                        // A partial copy would otherwise be reused by the next share.
                        shareFile.delete()
                        // The error toast is posted to the UI thread.
                        runOnUiThread { errorToast(exception) }
                    }
                })
                .start()
        } else {
            // An existing copy is shared directly without encoding it again.
            val mediaFile = File(mSwing.videoClip!!.tempUri!!.replace(".mp4", "_share.mp4"))
            val videoURI = FileProvider.getUriForFile(this@SwingDetailsActivity, "com.rallarel.SwingCatalyst.fileprovider", mediaFile)
            ShareCompat.IntentBuilder.from(this@SwingDetailsActivity)
                .setStream(videoURI)
                .setType("video/*")
                .setChooserTitle("Share video...")
                .startChooser()
        }
    }
}
