/*
 * Binds the rows of the tour swing explorer list. Each row first gets the base adapter's binding.
 * A SwingItemVH row is then bound to the swing at its position in the shared list, and its
 * iv_highSpeed image is made visible.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BaseExplorerAdapter
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible

class ToursAdapter(assetRepository: AssetRepository, listener: BaseExplorerAdapter.OnItemClickListener) :
    BaseExplorerAdapter(assetRepository, listener) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Rows of any other holder type get only the base class binding.
        when (holder) {
            is SwingItemVH -> {
                val swing: Swing = list[position]
                holder.bind(swing)
                holder.containerView
                    .findViewById<ImageView>(R.id.iv_highSpeed).makeVisible(true)
            }
        }
    }
}
