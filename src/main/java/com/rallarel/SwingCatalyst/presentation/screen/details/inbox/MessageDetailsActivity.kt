/*
 * Shows one inbox message passed in through the intent and lets the user act on it according to
 * its type. onCreate reads the Message extra, fills the shared layout for that type, starts a load
 * of the attached swing or store item, then wires the buttons and marks the message read if
 * needed. The swing and storeItem fields are filled by view-model callbacks and are read later by
 * the open actions, which do nothing until a load has succeeded. Adding a swing or discarding the
 * message closes the screen on success.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.inbox

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.domain.model.Message
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.store.StoreItemDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateShareFormat
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar

import kotlinx.android.synthetic.main.activity_message_details.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class MessageDetailsActivity: BaseActivity() {

    companion object {
        const val EXTRA_MESSAGE = "message"
    }

    private val mViewModel: MessageDetailsViewModel by viewModel()
    /**
     * Set only when getSwingById succeeds; showSwing opens nothing before then.
     */
    private lateinit var swing: Swing
    /**
     * Set only when getTourById succeeds; openTour opens nothing before then.
     */
    private lateinit var storeItem: StoreItem
    private lateinit var message: Message

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_details)
        // The cast throws if the extra is missing, so every caller must supply a Message under
        // EXTRA_MESSAGE.
        message = intent.getSerializableExtra(EXTRA_MESSAGE) as Message
        // Message types: 0 = swing, 1 = tour, 2 = link, 3 = text
        when (message.messageType) {
            0 -> {
                setupData()
                getSwingData()
            }
            1 -> {
                setupTour()
                getTourData()
            }
            2 -> setupLink()
            3 -> setupText()
        }
        listeners()
    }

    /**
     * A null sender shows the team name and the launcher icon instead of a user's avatar.
     */
    private fun setSenderData() {
        if (message.sender != null) {
            tvUserName.text = message.sender?.fullName
            loadCircleAvatar(this, ivUserAvatar, message.sender?.avatarUrl)
        } else {
            tvUserName.text = "The Swing Catalyst team"
            Glide.with(this).load(R.mipmap.ic_launcher).into(ivUserAvatar)
        }
    }

    /**
     * Keeps llSwingInfo visible so the overload taking a StoreItem can fill it once getTourById
     * returns.
     */
    private fun setupTour() {
        tvAddLabel.visibility = View.GONE
        btnAdd.text = "OPEN"
        tvComment.text = message.message
        setSenderData()
    }

    private fun setupLink() {
        llSwingInfo.visibility = View.GONE
        tvAddLabel.visibility = View.GONE
        btnAdd.text = "OPEN"
        tvComment.text = message.message
        setSenderData()
    }

    /**
     * Hides btnAdd, so add() is never reached for text messages, which it has no branch for
     * anyway.
     */
    private fun setupText() {
        llSwingInfo.visibility = View.GONE
        tvAddLabel.visibility = View.GONE
        btnAdd.visibility = View.GONE
        tvComment.text = message.message
        setSenderData()
    }

    /**
     * Unlike setSenderData, this has no fallback, so a null sender gives a null name and a null
     * avatar URL.
     */
    private fun setupData() {
        tvUserName.text = message.sender?.fullName
        tvComment.text = message.message
        loadCircleAvatar(this, ivUserAvatar, message.sender?.avatarUrl)
    }

    private fun listeners() {
        btnAdd.setOnClickListener {
            add()
        }
        btnDiscard.setOnClickListener {
            discard()
        }
        ivBack.setOnClickListener {
            finish()
        }
        // The markAsRead result is not observed, so the screen behaves the same whether or not it
        // succeeds.
        if(!message.markedAsReadByRecipient) {
            mViewModel.markAsRead(message.messageId, message.messageType)
        }
    }

    private fun add() {
        when (message.messageType) {
            0 -> addSwing()
            1 -> openTour()
            2 -> openLink()
        }
    }

    private fun addSwing() {
        // The overlay stays up until either callback hides it.
        clProgress.makeVisible(true)
        // After the swing is added, its details open if the swing was loaded, and this screen
        // finishes, so going back skips this message.
        mViewModel.actionAdd(message.messageId).observe(this, SObserver(onSuccess = {
            clProgress.makeVisible(false)
            showSwing()
            finish()
        }, onError = {
            clProgress.makeVisible(false)
            handleError(it)
        }))
    }

    private fun openTour() {
        if (!::storeItem.isInitialized) return
        Intent(this, StoreItemDetailsActivity::class.java).apply {
            putExtra("store_item", storeItem)
        }.also { startActivity(it) }

    }

    private fun openLink() {
        val link = message.externalLink
        if (link == null) {
            Toast.makeText(this, "Error: No link in message", Toast.LENGTH_SHORT).show()
            return
        }
        if(!link.contains("http")) {
            Toast.makeText(this, "Error: wrong URL format", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(intent)
    }

    private fun showSwing() {
        if (!::swing.isInitialized) return
        Intent(this, SwingDetailsActivity::class.java).apply {
                putExtra("swing", swing)
                putExtra("download", true)
            }.also { startActivity(it) }
    }

    /**
     * Swing messages are discarded with actionDiscard by id alone, and every other type goes
     * through discard with its type. Both paths close the screen only on success and leave it open
     * on error.
     */
    private fun discard() {
        if(message.messageType == 0) {
            mViewModel.actionDiscard(message.messageId).observe(this, SObserver(onSuccess = {
                showToast("Success")
                finish()
            }, onError = {
                handleError(it)
            }))
        } else {
            mViewModel.discard(message.messageId, message.messageType).observe(this, SObserver(onSuccess = {
                showToast("Success")
                finish()
            }, onError = {
                handleError(it)
            }))
        }
    }

    /**
     * No progress overlay is shown here, unlike getTourData. Until this succeeds, the swing field
     * stays unset.
     */
    private fun getSwingData() {
        mViewModel.getSwingById(message.attachedRecordingId).observe(this, SObserver(onSuccess = {
            swing = it
            setupSwing(it)
        }, onError = {
            handleError(it)
        }))
    }

    private fun setupSwing(swing: Swing) {
        tvSwingName.text = swing.title
        // The !! throws if the loaded swing has no recordedDateTime.
        tvSwingDate.text = getDateShareFormat(swing.recordedDateTime!!)
        loadCircleAvatar(this, ivSwingPicture, swing.thumbnail)
    }

    private fun getTourData() {
        showProgress()
        mViewModel.getTourById(message.storeItemId).observe(this, SObserver(onSuccess = {
            hideProgress()
            storeItem = it
            setupTour(it)
        }, onError = {
            hideProgress()
            handleError(it)
        }))
    }

    /**
     * Reuses the swing row for the store item, clearing the date line and passing "" when there is
     * no thumbnail.
     */
    private fun setupTour(item: StoreItem) {
        tvSwingName.text = item.name
        tvSwingDate.text = null
        loadCircleAvatar(this, ivSwingPicture, item.thumbnail ?: "")
    }
}
