/*
 * Shows clubs in a RecyclerView, each row with a name, an icon and a selection indicator, and
 * reports taps through ItemInteractionListener. The adapter keeps its own list: setClubList copies
 * the given clubs in and redraws every row, and binding reads from that copy by position.
 */
package com.rallarel.SwingCatalyst.presentation.screen.club.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.presentation.tools.ext.layoutInflater
import kotlinx.android.extensions.LayoutContainer

class ClubAdapter(private val mItemInteractionListener: ItemInteractionListener)
    : RecyclerView.Adapter<ClubAdapter.ClubViewHolder>() {

    private val mClubList = ArrayList<Club>()

    interface ItemInteractionListener {
        fun onClubClick(club: Club)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClubViewHolder {
        return ClubViewHolder(parent.context.layoutInflater.inflate(R.layout.item_club, parent, false))
    }

    override fun onBindViewHolder(holder: ClubViewHolder, position: Int) {
        holder.bind(mClubList[position])
    }

    override fun getItemCount(): Int {
        return mClubList.size
    }

    fun setClubList(clubList: List<Club>) {
        // Clearing first makes this a replace, not an append: setting 3 clubs and then 5 leaves 5
        // rows, not 8.
        mClubList.clear()
        mClubList.addAll(clubList)
        notifyDataSetChanged()
    }

    inner class ClubViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(club: Club) {
            containerView.findViewById<TextView>(R.id.tv_clubName).text = club.name
            // The club icon is looked up as a drawable resource by name
            containerView.findViewById<ImageView>(R.id.iv_clubIcon).setImageDrawable(
                ContextCompat.getDrawable(containerView.context, containerView.context.resources.getIdentifier(
                    club.icon, "drawable", containerView.context.packageName)))

            // The listener captures the club bound now, so a recycled row reports the club it
            // currently shows.
            containerView.setOnClickListener { mItemInteractionListener.onClubClick(club) }
            // Both branches set visibility because rows are reused; without the else, a row that
            // once showed a selected club would keep its indicator.
            if (club.selected) {
                containerView.findViewById<View>(R.id.indicator).visibility = View.VISIBLE
            } else {
                containerView.findViewById<View>(R.id.indicator).visibility = View.GONE
            }
        }
    }
}
