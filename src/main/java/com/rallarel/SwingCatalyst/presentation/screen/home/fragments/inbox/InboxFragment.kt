/*
 * Shows the inbox list from InboxViewModel and opens a message's details on tap. The adapter is
 * built once the activity exists. Each start subscribes to getInboxMessages, whose result fills
 * the list and sets HomeActivity's unread badge, and errors go to handleError.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.screen.details.inbox.MessageDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import kotlinx.android.synthetic.main.fragment_inbox.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class InboxFragment : BaseFragment() {

    /**
     * Supplied by Koin's viewModel delegate, so the same instance is kept across configuration
     * changes.
     */
    private val mViewModel: InboxViewModel by viewModel()

    /**
     * Set in onActivityCreated, which runs before onStart reads it.
     */
    private lateinit var mAdapter: InboxAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inbox, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The whole Message goes to the details screen as an extra, which needs Message to be
        // Serializable or Parcelable.
        mAdapter = InboxAdapter { message ->
            startActivity(Intent(activity, MessageDetailsActivity::class.java)
                .putExtra(MessageDetailsActivity.EXTRA_MESSAGE, message))
        }
        rv_inbox.layoutManager = LinearLayoutManager(activity)
        rv_inbox.adapter = mAdapter
    }

    /**
     * Reloads on every start, so a message read in MessageDetailsActivity shows as read and the
     * unread badge follows.
     */
    override fun onStart() {
        super.onStart()
        // SObserver takes the success handler first and the error handler second.
        mViewModel.getInboxMessages().observe(this, SObserver({
            // The badge is set only when the host is a HomeActivity; under any other host the list
            // still fills.
            mAdapter.setMessages(it.data)
            (activity as? HomeActivity)?.showBadge(it.totalUnreadMessages)
        }, {
            // After an error the list keeps its earlier contents.
            handleError(it)
        }))
    }
}
