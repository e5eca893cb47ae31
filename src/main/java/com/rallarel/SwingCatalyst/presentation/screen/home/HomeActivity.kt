package com.rallarel.SwingCatalyst.presentation.screen.home

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.app.Constants
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Message
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.capture.CaptureActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.inbox.MessageDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.ExplorerFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox.InboxFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.store.StoreItemsFragment
import com.rallarel.SwingCatalyst.presentation.screen.profile.ProfileActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.deviceId as androidId
import com.rallarel.SwingCatalyst.presentation.tools.utils.isEnoughtFreeExternalMemory
import com.rallarel.SwingCatalyst.presentation.tools.utils.isEnoughtFreeInternalMemory
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    companion object {
        const val EXTRA_CHOOSE_VIDEO = "choose_video"

        private const val RC_CAPTURE = 100

        private const val TAB_INBOX = 0
        private const val TAB_EXPLORER = 1
        private const val TAB_STORE = 2
    }

    private val mViewModel: HomeViewModel by viewModel()

    private val mFragNavController = FragNavController(supportFragmentManager, R.id.fl_root)

    private var mReturnedFromCapture = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so it applies when the views are created.
        // Video-picking mode uses the action-bar theme to get an up arrow.
        if (intent.getBooleanExtra(EXTRA_CHOOSE_VIDEO, false)) {
            setTheme(R.style.AppTheme_ActionBar)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)
        // In video-picking mode the tabs are hidden and the up arrow finishes the activity (see
        // onOptionsItemSelected).
        if (intent.getBooleanExtra(EXTRA_CHOOSE_VIDEO, false)) {
            findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.GONE
            title = ""
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // Capture opens on its own only on a fresh start: not when picking a video, not when
        // opened with a message id, and not when fl_root already holds a restored fragment.
        if (!intent.getBooleanExtra(EXTRA_CHOOSE_VIDEO, false) && !intent.hasExtra(Constants.KEY_MESSAGE_ID) && supportFragmentManager.findFragmentById(R.id.fl_root) == null)
            openCaptureScreen()

        if (intent.hasExtra(Constants.KEY_MESSAGE_ID)) {
            val messageId: String = intent.getStringExtra(Constants.KEY_MESSAGE_ID)!!
            // key_message_type must be present and hold a decimal integer, or toInt() throws.
            val messageType: String = intent.getStringExtra(Constants.KEY_MESSAGE_TYPE)!!
            mViewModel.getMessage(messageId, messageType.toInt()).observe(this,
                SObserver<Message>({
                    val intent = Intent(this, MessageDetailsActivity::class.java)
                    intent.putExtra(MessageDetailsActivity.EXTRA_MESSAGE, it)
                    startActivity(intent)
                }, {handleError(it)}))
        }

        // The order must match TAB_INBOX, TAB_EXPLORER and TAB_STORE, because switchTab picks
        // fragments by index.
        val rootFragments = listOf<Fragment>(
            InboxFragment(),
            ExplorerFragment.newInstance(intent.getBooleanExtra(EXTRA_CHOOSE_VIDEO, false)),
            StoreItemsFragment.newInstance()
        )
        mFragNavController.rootFragments = rootFragments
        mFragNavController.defaultTransactionOptions = FragNavTransactionOptions.newBuilder()
            .transition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .build()
        mFragNavController.fragmentHideStrategy = 2
        // Passing savedInstanceState lets the controller restore its tab stacks. TAB_EXPLORER is
        // used only when there is no saved state.
        mFragNavController.initialize(TAB_EXPLORER, savedInstanceState)

        // The listener is attached before selectedItemId is set, so the selection below also runs
        // switchTab(TAB_EXPLORER). With saved state the restored tab stays selected.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(this)
        if (savedInstanceState == null)
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_explorer

        getFcmToken()

        // Unread counter badge on the inbox tab item
        val bottomNavigationMenuView = findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0) as BottomNavigationMenuView
        // The badge is added to the first item view, so the inbox must stay the first menu item.
        val itemInbox = bottomNavigationMenuView.getChildAt(0) as BottomNavigationItemView
        val merge = LayoutInflater.from(this).inflate(R.layout.merge_badge, itemInbox, true)
        badge = merge.findViewById(R.id.badge)

        mViewModel.getInboxMessages().observe(this, SObserver<ListOf<Message>>({ showBadge(it.totalUnreadMessages)}, {}))
    }

    private lateinit var badge: TextView

    /**
     * Zero or negative counts hide the badge.
     */
    fun showBadge(value: Int) {
        if (value > 0) {
            badge.text = value.toString()
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }

    private fun getFcmToken() {
        // The token is sent only when the task succeeds and returns a non-null token. Failures are
        // only logged.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            Log.w("FCM", "FCM token task success: " + task.isSuccessful)
            if (task.isSuccessful) {
                // Get new Instance ID token
                val token = task.result?.token
                Log.w("FCM", "FCM token received: ${token != null}")
                token?.let {
                    mViewModel.updateToken(androidId, token)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Capture is an action, not a tab, yet returning true from the listener highlights it.
        // After capture ends, Explorer is selected again: its result arrives after onStart, before
        // onResume.
        if (mReturnedFromCapture) {
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_explorer
            mReturnedFromCapture = false
        }
    }

    override fun onNavigationItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_inbox -> true.also { mFragNavController.switchTab(TAB_INBOX) }
        R.id.action_store -> true.also { mFragNavController.switchTab(TAB_STORE) }
        R.id.action_explorer -> true.also { mFragNavController.switchTab(TAB_EXPLORER) }
        R.id.action_capture -> true.also { openCaptureScreen() }
        // Like capture, the profile is a screen of its own; false keeps the current tab selected.
        R.id.action_profile -> false.also { startActivity(Intent(this, ProfileActivity::class.java)) }
        else -> true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openCaptureScreen() {
        // Capture is blocked only when both internal and external storage lack space. Either one
        // having room is enough.
        if (!isEnoughtFreeInternalMemory() && !isEnoughtFreeExternalMemory()) {
            if (!isEnoughtFreeInternalMemory()) {
                Toast.makeText(this, "Device internal storage is more than 95% full", Toast.LENGTH_SHORT).show()
            }
            else if (!isEnoughtFreeExternalMemory()) {
                Toast.makeText(this, "Device external storage is more than 95% full", Toast.LENGTH_SHORT).show()
            }
        }
        else {
            startActivityForResult(Intent(this, CaptureActivity::class.java), RC_CAPTURE)
        }
    }

    override fun onBackPressed() {
        // Back pops the current tab's stack first and leaves the activity only from a root
        // fragment.
        if (!mFragNavController.isRootFragment) mFragNavController.popFragment() else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the tab stacks that initialize restores in onCreate.
        mFragNavController.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code and data from capture are ignored. Only the return itself matters.
        if (requestCode == RC_CAPTURE) {
            mReturnedFromCapture = true
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
