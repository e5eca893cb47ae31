/*
 * Shows a list of users in a RecyclerView, each row with a circular avatar, full name and city,
 * and hands the tapped row's User to the listener given at construction. The adapter keeps its own
 * list, which setSearchList replaces in full before redrawing every row, and onBindViewHolder
 * reads from that list by position.
 */
package com.rallarel.SwingCatalyst.presentation.screen.search.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.tools.ext.layoutInflater
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_user_search.view.*

class SearchAdapter(private val mItemInteractionListener: ItemInteractionListener) :
    RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {

    // Holds the adapter's own copy of the rows, so later changes to a list passed to setSearchList
    // show only after it is called again.
    private val mUserList = ArrayList<User>()

    // Declared inner so the click handler can reach the adapter's listener.
    inner class SearchViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(user: User) {
            val context = containerView.context

            loadCircleAvatar(context, containerView.iv_avatar, user.avatarUrl)
            containerView.tv_userName.text = user.fullName
            containerView.tv_userAddress.text = user.city

            // The listener is set again on each bind, so a recycled row reports the user now bound
            // to it rather than an earlier one.
            containerView.setOnClickListener { mItemInteractionListener.onUserClick(user) }
        }
    }

    interface ItemInteractionListener {
        fun onUserClick(user: User)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        // Passing false for attachToRoot lets RecyclerView add the row view itself.
        return SearchViewHolder(parent.context.layoutInflater.inflate(R.layout.item_user_search, parent, false))
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        holder.bind(mUserList[position])
    }

    override fun getItemCount() = mUserList.size

    fun setSearchList(searchList: List<User>) {
        // Clearing before addAll replaces the rows instead of appending them, and an empty list
        // leaves zero rows.
        mUserList.clear()
        mUserList.addAll(searchList)
        notifyDataSetChanged()
    }
}
