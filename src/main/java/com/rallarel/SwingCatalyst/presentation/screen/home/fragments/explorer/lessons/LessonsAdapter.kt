/*
 * Binds lesson rows on top of BaseExplorerAdapter: the base binding runs first, then a SwingItemVH
 * holder is filled from list at the same position.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons

import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BaseExplorerAdapter

/**
 * Shows lesson rows with the shared explorer row and no extra icons.
 */
class LessonsAdapter(fileRepository: AssetRepository, onItemClickListener: BaseExplorerAdapter.OnItemClickListener) :
    BaseExplorerAdapter(fileRepository, onItemClickListener) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Holders of any other type get only the base class's binding.
        if (holder is SwingItemVH) holder.bind(list[position])
    }
}
