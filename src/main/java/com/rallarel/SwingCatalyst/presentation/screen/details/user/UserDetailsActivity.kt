/*
 * Shows a player's profile from a StoreItem passed in the launching intent; onCreate must store
 * that item before setupData reads it, and then wires the back button.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.user

import android.os.Bundle

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateShareFormat
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar
import kotlinx.android.synthetic.main.activity_user_details.*

class UserDetailsActivity : BaseActivity() {

    private lateinit var mStoreItem: StoreItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)
        // The cast throws if the intent holds nothing under EXTRA_STORE_ITEM or holds something
        // other than a StoreItem, so callers must put one under this key.
        mStoreItem = intent.getSerializableExtra(EXTRA_STORE_ITEM) as StoreItem

        setupData()
        initListeners()
    }

    private fun setupData() {
        mStoreItem.thumbnail?.let {
            loadCircleAvatar(
                context = this,
                imageView = iv_playerThumb,
                fileUrl = it
            )
        }

        // A missing profile or name shows as the text "null", because string templates print
        // nulls; only the description falls back to an empty string.
        tv_playerCreator.text =
            "${mStoreItem.playerProfileDto?.firstName} ${mStoreItem.playerProfileDto?.lastName}"
        tv_height.text = "${mStoreItem.playerProfileDto?.height} cm"
        tv_weight.text = "${mStoreItem.playerProfileDto?.weight} kg"
        tv_birthday.text = mStoreItem.playerProfileDto?.birthDate?.let { getDateShareFormat(it) }
        tv_playerDescription.text = mStoreItem.playerProfileDto?.description ?: ""

    }

    private fun initListeners() {
        ivBack.setOnClickListener {
            onBackPressed()
        }

    }

    companion object {
        const val EXTRA_STORE_ITEM: String = "store_item"
    }
}
