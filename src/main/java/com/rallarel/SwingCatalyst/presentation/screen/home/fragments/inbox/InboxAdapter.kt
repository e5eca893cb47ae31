/*
 * Lists inbox messages as rows showing a title and a sender, and each row passes its message to
 * the click callback the caller gives. setMessages replaces the whole list and redraws every row.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Message
import com.rallarel.SwingCatalyst.presentation.tools.ext.layoutInflater
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_inbox.view.*

class InboxAdapter(private val onMessageClick: (Message) -> Unit) :
    RecyclerView.Adapter<InboxAdapter.MessageViewHolder>() {

    // setMessages copies the given items into this list, so later changes to the caller's list do
    // not reach the adapter.
    private val mMessages = ArrayList<Message>()

    inner class MessageViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        // Unread messages have a bold title. A null sender means the team sent the message.
        fun bind(message: Message) {
            // A message without a title shows its body text instead.
            containerView.tv_title.text = message.title ?: message.message
            // The typeface is set on every bind, because a recycled row may still carry the bold
            // of an earlier unread message.
            containerView.tv_title.setTypeface(null, if (message.markedAsReadByRecipient) Typeface.NORMAL else Typeface.BOLD)
            containerView.tv_sender.text = message.sender?.fullName ?: "The Swing Catalyst team"
            // The listener is replaced on each bind, so a recycled row opens its current message.
            containerView.setOnClickListener { onMessageClick(message) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageViewHolder(parent.context.layoutInflater.inflate(R.layout.item_inbox, parent, false))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) = holder.bind(mMessages[position])

    override fun getItemCount() = mMessages.size

    fun setMessages(messages: List<Message>) {
        // Clearing first makes each call a full replacement, not an append.
        mMessages.clear()
        mMessages.addAll(messages)
        notifyDataSetChanged()
    }
}
