/*
 * Lets the user pick a club from a list and returns it to the calling screen as the activity
 * result. onCreate sets the layout, builds the adapter, then starts observing the view model's
 * clubs. initClubList must come first because the observer writes into the lateinit mAdapter. Each
 * emission hides the progress indicator, flags the club whose id arrived in EXTRA_CLUB_ID, and
 * hands the list to the adapter. A tap puts the club under EXTRA_CLUB, sets RESULT_OK and
 * finishes.
 */
package com.rallarel.SwingCatalyst.presentation.screen.club

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.club.adapter.ClubAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel

class ClubActivity : BaseActivity() {
    companion object {
        const val EXTRA_CLUB = "club"
        const val EXTRA_CLUB_ID = "club_id"
    }

    private lateinit var mAdapter: ClubAdapter
    private val mViewModel: ClubViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_club)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        initClubList()
        getClubs()
    }

    private fun initClubList() {
        mAdapter = ClubAdapter(object : ClubAdapter.ItemInteractionListener {
            override fun onClubClick(club: Club) {
                val resultIntent = Intent()
                resultIntent.putExtra(EXTRA_CLUB, club)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        })
        findViewById<RecyclerView>(R.id.rv_clubs).apply {
            layoutManager = LinearLayoutManager(this@ClubActivity)
            adapter = mAdapter
        }
    }

    private fun getClubs() {
        showProgress()
        mViewModel.getClubs().observe(this, Observer {  clubs ->
            hideProgress()

            // Mark the club that was passed in as currently selected
            val clubId = intent.getIntExtra(EXTRA_CLUB_ID, 0)
            // With no EXTRA_CLUB_ID the id defaults to 0, so only a club whose id is 0 would be
            // flagged.
            clubs.forEach { club ->
                if (club.id == clubId) {
                    club.selected = true
                }
            }
            mAdapter.setClubList(clubs)
        })
    }
}
