/*
 * Lets the user search other users as they type. Picking a result opens ShareActivity with the
 * received swing and the chosen user, then closes this screen. Each text change sends a new query
 * through SearchViewModel and shows progress until that query answers. The screen must be started
 * with a Swing under EXTRA_SWING.
 */
package com.rallarel.SwingCatalyst.presentation.screen.search

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.adapter.SearchAdapter
import com.rallarel.SwingCatalyst.presentation.screen.share.ShareActivity
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver

import kotlinx.android.synthetic.main.activity_search.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class SearchActivity : BaseActivity() {
    private lateinit var mSwing: Swing
    private val mViewModel: SearchViewModel by viewModel()
    private lateinit var mAdapter: SearchAdapter

    companion object {
        /**
         * The same key reads the incoming swing and passes it on to ShareActivity.
         */
        const val EXTRA_SWING = "swing"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // If the extra is missing, the cast of null to the non-null Swing throws and onCreate
        // fails.
        mSwing = intent.getSerializableExtra(EXTRA_SWING) as Swing

        iv_back.setOnClickListener {
            onBackPressed()
        }

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every change starts a search, including clearing the box to an empty string; a null
            // text is skipped.
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    searchUsers(it)
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to SearchView's default handling, because the
                // search already ran on the last change.
                return false
            }
        })

        initSearchList()

    }

    private fun initSearchList() {
        mAdapter = SearchAdapter(object : SearchAdapter.ItemInteractionListener {
            override fun onUserClick(user: User) {
                startActivity(Intent(this@SearchActivity, ShareActivity::class.java).apply {
                    putExtra(EXTRA_SWING, mSwing)
                    putExtra("user", user)
                })
                // Finishing here means going back from the share screen skips the search screen.
                finish()
            }

        })
        rv_search.layoutManager = LinearLayoutManager(this)
        rv_search.adapter = mAdapter
    }

    private fun searchUsers(query: String) {
        showProgress()
        // Each query observes its own LiveData. The first callback gets the result's data and the
        // second gets its exception, and both hide the progress.
        mViewModel.searchUsers(query).observe(this, SObserver({
            hideProgress()
            // An answer to an older query text leaves the list of the current one.
            if (query == search_view.query.toString()) mAdapter.setSearchList(it.data)
        }, {
            hideProgress()
            errorLog(it.exception)
        }))
    }
}
