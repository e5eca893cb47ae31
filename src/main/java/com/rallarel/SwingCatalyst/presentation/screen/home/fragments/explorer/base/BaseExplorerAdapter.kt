/*
 * Base RecyclerView adapter for explorer swing lists: one card per swing plus one trailing loader
 * row whenever the list is non-empty. Callers fill it with setList or addToList and choose the
 * card content with setSwingType. For tour swings a card shows the club name and camera position;
 * otherwise it shows the creator and the recorded date. Each card resolves a local video file,
 * from a temp URI or from the asset repository, which decides the download overlay and the
 * thumbnail source, and it sends taps to OnItemClickListener.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.ExplorerPagerAdapter
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateItem
import com.rallarel.SwingCatalyst.presentation.tools.ext.layoutInflater
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible

import java.io.File

import kotlinx.android.extensions.LayoutContainer

abstract class BaseExplorerAdapter(
        protected val assetRepository: AssetRepository,
        protected val onItemClickListener: OnItemClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing data: positions 0 until list.size map to it, and the one extra last position is the
     * loader.
     */
    protected val list = ArrayList<Swing>()
    /**
     * Starts at 0, which equals ExplorerPagerAdapter.EXPLORER_SWINGS; only EXPLORER_TOUR_SWINGS
     * changes what bind shows.
     */
    private var type = 0

    override fun getItemCount(): Int {
        // Example: 3 swings give 4 rows, with the loader at position 3. An empty list gives no
        // rows at all rather than a lone loader.
        return if (list.size == 0) 0 else list.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The position != 0 check means position 0 is never treated as the loader row.
        return if (position != 0 && position == itemCount - 1) {
            VIEW_TYPE_LOADER
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * Any view type besides the two constants throws, so a new row type has to be added both here
     * and in getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADER -> {
                LoaderViewHolder(parent.context.layoutInflater.inflate(R.layout.item_loader, parent, false))
            }
            VIEW_TYPE_ITEM -> {
                SwingItemVH(parent.context.layoutInflater.inflate(R.layout.item_swing, parent, false))
            }
            else -> throw IllegalArgumentException("Invalid ViewType: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoaderViewHolder -> {
                // The loader row is bound with its progress bar hidden.
                holder.mProgressBar.visibility = View.GONE
            }
        }
    }

    fun setList(swings: List<Swing>) {
        list.clear()
        // Clearing first and then appending through addToList replaces the contents with a single
        // notifyDataSetChanged call.
        addToList(swings)
    }

    fun setSwingType(type: Int) {
        this.type = type
    }

    fun addToList(swings: List<Swing>) {
        // Appends without removing duplicates, and signals a full refresh because the loader row's
        // position moves.
        list.addAll(swings)
        notifyDataSetChanged()
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    inner class SwingItemVH(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(swing: Swing) {
            containerView.findViewById<TextView>(R.id.tv_itemName).text = swing.title
            when (type) {
                // For tour swings the creator field shows the club name looked up from
                // clubTypeCode.
                ExplorerPagerAdapter.EXPLORER_TOUR_SWINGS -> {
                    containerView.findViewById<TextView>(R.id.tv_itemCreator).text =
                            assetRepository.getClubNameById(swing.clubTypeCode)
                }
                else -> {
                    containerView.findViewById<TextView>(R.id.tv_itemCreator).text = swing.user?.fullName
                }
            }
            when (type) {
                ExplorerPagerAdapter.EXPLORER_TOUR_SWINGS -> {
                    // For tour swings the date field shows the camera position name instead of a
                    // date.
                    containerView.findViewById<TextView>(R.id.tv_itemDate).text = swing.videoClip?.cameraPositionName
                }
                else -> {
                    // A null or empty recordedDateTime shows blank text and never reaches
                    // getDateItem.
                    val date = if (swing.recordedDateTime.isNullOrEmpty()) "" else getDateItem(swing.recordedDateTime!!)
                    containerView.findViewById<TextView>(R.id.tv_itemDate).text = date
                }
            }
            // A non-empty temp URI is used directly as a file path; otherwise the repository
            // supplies the file for the swing.
            val file = if (swing.videoClip?.tempUri.isNullOrEmpty()) {
                assetRepository.getSwingVideoFile(swing)
            } else {
                File(swing.videoClip?.tempUri!!)
            }
            // The download overlay is shown only while that file does not exist.
            containerView.findViewById<RelativeLayout>(R.id.rl_downloadItem).makeVisible(!file.exists())
            // Fall back to the local video only when no thumbnail URL is available
            if (file.exists() && swing.largeThumbnail.isEmpty()) {
                Glide.with(containerView.context)
                        .load(file.absolutePath)
                        .into(containerView.findViewById<ImageView>(R.id.iv_itemThumb))
            } else {
                Glide.with(containerView.context)
                        .load(swing.largeThumbnail)
                        .into(containerView.findViewById<ImageView>(R.id.iv_itemThumb))
            }
            // Tapping the overlay or the card both go to onItemClick; tapping the thumbnail goes
            // to onPlaybackClick.
            containerView.findViewById<RelativeLayout>(R.id.rl_downloadItem).setOnClickListener {
                onItemClickListener.onItemClick(swing)
            }
            containerView.findViewById<CardView>(R.id.cv_container).setOnClickListener {
                onItemClickListener.onItemClick(swing)
            }
            containerView.findViewById<ImageView>(R.id.iv_itemThumb).setOnClickListener {
                onItemClickListener.onPlaybackClick(swing)
            }
        }

    }

    interface OnItemClickListener {
        fun onItemClick(swing: Swing)
        fun onPlaybackClick(swing: Swing)
    }

    companion object {
        /**
         * The two values must stay distinct, because getItemViewType returns them and
         * onCreateViewHolder switches on them.
         */
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_LOADER = 2
    }

}
