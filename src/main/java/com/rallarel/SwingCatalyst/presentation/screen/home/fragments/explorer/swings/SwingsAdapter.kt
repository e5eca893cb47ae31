/*
 * Extends the explorer base adapter so each swing row also shows a cloud icon when the swing is
 * synced and a shared icon when the swing's creator is someone other than the current user. The
 * fragment passes that user in through setUser; until it does, no row shows the shared icon.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings

import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BaseExplorerAdapter
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible

class SwingsAdapter(
    assetRepository: AssetRepository,
    listener: BaseExplorerAdapter.OnItemClickListener
) : BaseExplorerAdapter(assetRepository, listener) {

    private lateinit var user: User

    fun setUser(user: User) {
        this.user = user
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is SwingItemVH) {
            val swing = list[position]
            holder.bind(swing)
            val containerView = holder.containerView
            containerView.findViewById<ImageView>(R.id.iv_inCloud).makeVisible(swing.isSynced)
            containerView.findViewById<ImageView>(R.id.iv_sharedToMe).makeVisible(isShared(swing.user))
        }
    }

    /**
     * Returns false when the swing has no creator or setUser has not been called yet. Otherwise it
     * compares only the userId fields, so a creator with userId 7 against a current user with
     * userId 9 counts as shared.
     */
    private fun isShared(creator: User?): Boolean {
        return if (creator != null && this::user.isInitialized) creator.userId != user.userId else false
    }

}
