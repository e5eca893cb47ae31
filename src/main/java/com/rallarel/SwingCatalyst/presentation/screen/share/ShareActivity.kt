/*
 * Screen for sharing one recorded swing with another user, with a comment. onCreate reads the
 * Swing and User from intent extras, and only then does setupData fill the texts and images and
 * wire the buttons. The swing picture is a thumbnail made from the local clip when one exists, or
 * else the first stored thumbnail url. Sending passes the recording id, the user id and the
 * comment to ShareViewModel and observes the LiveData it returns: one callback shows a toast and
 * closes the screen, and the other goes to handleError.
 */
package com.rallarel.SwingCatalyst.presentation.screen.share

import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateShareFormat
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar

import kotlinx.android.synthetic.main.activity_share.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ShareActivity : BaseActivity() {

    companion object {
        const val EXTRA_SWING = "swing"
        const val EXTRA_USER = "user"
    }

    /**
     * Both are assigned in onCreate before setupData, and reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSwing: Swing
    private lateinit var mUser: User

    private val mViewModel: ShareViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        // Both extras must be present under these keys with these types, or the casts throw.
        mSwing = this.intent.getSerializableExtra(EXTRA_SWING) as Swing
        mUser = this.intent.getSerializableExtra(EXTRA_USER) as User
        setupData()
    }

    private fun setupData() {
        tvUserName.text = mUser.fullName
        tvSwingName.text = mSwing.title
        // The swing must have a recordedDateTime here, because the non-null assertion throws
        // otherwise.
        tvSwingDate.text = getDateShareFormat(mSwing.recordedDateTime!!)

        loadAvatars()
        btnSend.setOnClickListener { onSend() }
        ivBack.setOnClickListener { onBackPressed() }
    }

    private fun loadAvatars() {
        loadCircleAvatar(this, ivUserAvatar, mUser.avatarUrl)

        // Fall back to the stored thumbnails only when there is no local video
        var needThumbnails = true
        mSwing.videoClip?.tempUri?.let {
            // Uri.parse(...).path turns the stored uri string into a file path for ThumbnailUtils,
            // which builds the thumbnail from the video file.
            Glide.with(this).load(ThumbnailUtils.createVideoThumbnail(Uri.parse(it).path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND))
                .apply(
                    RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.ic_avatar_placeholder)
                        .error(R.drawable.ic_avatar_placeholder)
                )
                .into(ivSwingPicture)
            // The flag stays true when videoClip or its tempUri is null, so the url branch below
            // runs.
            needThumbnails = false
        }

        // If thumbnails is null or empty, nothing is loaded and the view keeps whatever the layout
        // sets.
        if (needThumbnails)
            // Only the first stored thumbnail is used, loaded from its url.
            mSwing.thumbnails?.firstOrNull()?.let {
                Glide.with(this)
                    .load(it.url)
                    .apply(
                        RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.ic_avatar_placeholder)
                            .error(R.drawable.ic_avatar_placeholder)
                    )
                    .into(ivSwingPicture)
            }
    }

    private fun onSend() {
        // A share needs the recording id, so videoClip must be non-null here.
        val recordId = mSwing.videoClip!!.recordingId
        val otherUserId = mUser.userId
        val comment = etComment.text.toString()
        // Observing with the activity as lifecycle owner ties the callbacks to this screen's
        // lifecycle.
        mViewModel.send(recordId, otherUserId, comment).observe(this,
            SObserver({
                showToast("Success")
                finish()
            }, this::handleError))
    }
}
