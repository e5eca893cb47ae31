/*
 * Binds store items into grid cards for the paginated list, building on FooterLoaderAdapter, which
 * calls the hooks overridden here to create and fill item rows. Each card shows a thumbnail loaded
 * with Glide, the creator's name, the club, the camera angle and the price. Tapping a card hands
 * its StoreItem to the listener supplied by the fragment, which opens the details screen.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.store

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.FooterLoaderAdapter
import com.rallarel.SwingCatalyst.presentation.tools.ext.layoutInflater
import kotlinx.android.extensions.LayoutContainer

class StorePaginationAdapter(context: Context, protected val onItemClickListener: OnItemClickListener):
    FooterLoaderAdapter<StoreItem>(context) {

    override fun getYourItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return  StoreItemVH(
            parent.context.layoutInflater.inflate(
                R.layout.item_store,
                parent,
                false
            )
        )
    }

    override fun bindYourViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only StoreItemVH holders are filled here; other holder types pass through untouched, and
        // a null entry in mItems leaves the card as it was.
        when(holder){
            is StorePaginationAdapter.StoreItemVH -> mItems[position]?.let { holder.bind(it) }
        }
    }

    override fun getYourItemId(position: Int): Long {
        // Every position reports the same id, 0.
        return 0
    }

    /**
     * Declared inner so that each card's click handler can reach the adapter's
     * onItemClickListener.
     */
    inner class StoreItemVH(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(storeItem: StoreItem){
            Glide.with(containerView.context)
                .load(storeItem.recording?.toSwing()?.largeThumbnail)
                .into(containerView.findViewById<ImageView>(R.id.iv_itemThumb))
            // orEmpty turns a missing first or last name into an empty string, so a profile with
            // neither name shows a single space instead of "null".
            containerView.findViewById<TextView>(R.id.tv_itemCreator).text = storeItem.playerProfileDto?.firstName.orEmpty() + " " + storeItem.playerProfileDto?.lastName.orEmpty()
            containerView.findViewById<TextView>(R.id.tv_itemClub).text = storeItem.recording?.clubType
            containerView.findViewById<TextView>(R.id.tv_itemAngle).text = storeItem.recording?.toSwing()?.videoClip?.cameraPositionName
            // The price gets a "$ " prefix, so a price of 15 reads "$ 15".
            containerView.findViewById<TextView>(R.id.tv_itemPrice).text = "$ ${storeItem.price}"
            // The listener is set again on every bind, so a recycled card reports the item it
            // currently shows.
            containerView.findViewById<CardView>(R.id.cv_container).setOnClickListener {
                onItemClickListener.onItemClick(storeItem)
            }
        }
    }

    public interface OnItemClickListener{
        fun onItemClick(storeItem: StoreItem)
    }

}
