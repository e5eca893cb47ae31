package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R

/**
 * The trailing loader row of a paged list (layout item_loader).
 */
class LoaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mProgressBar: ProgressBar = itemView.findViewById(R.id.pb_loader)
}
