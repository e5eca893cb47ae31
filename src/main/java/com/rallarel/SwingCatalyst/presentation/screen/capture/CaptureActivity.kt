/*
 * Runs the swing capture flow inside one container, swapping the camera, trim, processing and
 * success fragments as each calls back into this activity. On first creation it requests camera,
 * storage and audio permissions where runtime permissions apply, and shows the camera only once
 * all three are granted. openTrim builds a Swing from the chosen club, hand and camera position.
 * processingSuccess points that Swing's clip at the trimmed file and saves it through the view
 * model, and viewSwing hands it to playback. Club selection goes out to ClubActivity, and its
 * result is passed to the camera fragment only if that fragment is still showing.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.VideoClip
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.CameraFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim.TrimFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim.TrimProcessingFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim.TrimSuccessFragment
import com.rallarel.SwingCatalyst.presentation.screen.club.ClubActivity
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateString
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Date

class CaptureActivity : BaseActivity(),
        CameraFragment.FragmentInteractionListener,
        TrimFragment.FragmentInteractionListener,
        TrimProcessingFragment.FragmentInteractionListener,
        TrimSuccessFragment.FragmentInteractionListener {

    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 101
        private const val CLUB_REQUEST_CODE = 102
        private const val STATE_SWING = "swing"
    }

    private val mViewModel: CaptureViewModel by viewModel()
    private var mSwing: Swing? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        // This is restored before the fragment check so that a recreated activity keeps the Swing
        // built in openTrim. It is null on first launch.
        mSwing = savedInstanceState?.getSerializable(STATE_SWING) as Swing?
        if (supportFragmentManager.findFragmentById(R.id.fl_root) == null) {
            // Below API 23, permissions are granted at install time, so the camera is shown
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions()) {
                val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                requestPermissions(permissions, PERMISSIONS_REQUEST_CODE)
            } else {
                setupDefaultFragment()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_SWING, mSwing)
    }

    private fun setupDefaultFragment() {
        val fragment = CameraFragment()
        val tag = CameraFragment::class.java.simpleName
        changeFragment(fragment, tag, false)
    }

    /**
     * replace drops whatever occupies fl_root. Only the camera-to-trim step passes true, so Back
     * from trim returns to the camera.
     */
    private fun changeFragment(fragment: Fragment, tag: String, fragmentToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.fl_root, fragment, tag)
        if (fragmentToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    private fun checkPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val externalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        // All three must be granted; a single missing one makes onCreate request all three again.
        return cameraPermission == PackageManager.PERMISSION_GRANTED
                && externalStoragePermission == PackageManager.PERMISSION_GRANTED
                && audioPermission == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Any single denial shows a toast and closes the activity. An empty result array has
            // no denial to find, so it falls through to the camera.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.error_camera_and_storage_permissions))
                    finish()
                    return
                }
            }
        }
        // Reached for any request code, not only PERMISSIONS_REQUEST_CODE.
        setupDefaultFragment()
    }

    override fun selectClub(club: Club) {
        val intent = Intent(this, ClubActivity::class.java)
        intent.putExtra(ClubActivity.EXTRA_CLUB_ID, club.id)
        // The chosen club comes back through onActivityResult under CLUB_REQUEST_CODE.
        startActivityForResult(intent, CLUB_REQUEST_CODE)
    }

    override fun openTrim(uri: String, clubName: String, clubId: Int, hand: Swing.SwingHand, position: Swing.SwingPosition) {
        val title = getString(R.string.swing_default_name)
        val handString = getHand(hand)
        val createdDate = getDateString(Date())
        val updatedDate = getDateString(Date())
        val positionString = getPosition(position)

        // tempUri holds the untrimmed recording until processingSuccess replaces it with the
        // trimmed file.
        val clip = VideoClip(
                cameraPositionName = positionString,
                tempUri = uri
        )

        // mSwing is kept in the saved state, so it survives the activity being recreated.
        mSwing = Swing(
                title = title,
                videoClip = clip,
                recordedDateTime = createdDate,
                lastModifiedDateTime = updatedDate,
                clubType = clubName,
                clubTypeCode = clubId,
                hand = handString
                )

        val fragment = TrimFragment.newInstance(uri)
        val tag = TrimFragment::class.java.simpleName
        changeFragment(fragment, tag, true)
    }

    /**
     * The processing screen is committed without a back stack entry, so Back from it finds no
     * earlier screen to return to.
     */
    override fun startProcessingVideo(width: Int, height: Int, startPosition: Int, endPosition: Int, uri: String) {
        removeFragmentsBackStack()
        val fragment = TrimProcessingFragment.newInstance(width, height, startPosition, endPosition, uri)
        val tag = TrimProcessingFragment::class.java.simpleName
        changeFragment(fragment, tag, false)
    }

    override fun processingSuccess(uri: String) {
        // The trimmed uri is written before the save, so the stored clip points at the processed
        // video. If mSwing is null, nothing is saved, but the success screen still appears.
        mSwing?.videoClip?.tempUri = uri
        mSwing?.let { mViewModel.saveSwing(it) }
        removeFragmentsBackStack()
        val fragment = TrimSuccessFragment.newInstance(uri)
        val tag = TrimSuccessFragment::class.java.simpleName
        changeFragment(fragment, tag, false)
    }

    override fun processingFailure() {
        showToast(getString(R.string.error_trim))
        // The camera replaces the processing screen. mSwing keeps its old value until the next
        // openTrim overwrites it.
        setupDefaultFragment()
    }

    override fun captureAnotherSwing() {
        setupDefaultFragment()
    }

    override fun viewSwing(uri: String) {
        val intent = Intent(this, PlaybackActivity::class.java)
        // The whole Swing travels under the "uri" key.
        intent.putExtra(PlaybackActivity.EXTRA_URI, mSwing)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled club pick or any other request code is passed to super.
        if (requestCode == CLUB_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_root)
            // If the camera fragment has already been replaced, the returned club is dropped.
            if (fragment is CameraFragment) {
                fragment.setSelectedClub(data.getSerializableExtra(ClubActivity.EXTRA_CLUB) as Club)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun getHand(hand: Swing.SwingHand): String {
        // Any value other than HAND_RIGHT becomes "Left".
        return if (hand == Swing.SwingHand.HAND_RIGHT) "Right" else "Left"
    }

    private fun getPosition(position: Swing.SwingPosition): String {
        // These strings are stored on the clip as cameraPositionName. Any other constant maps to
        // "Undefined".
        return when (position) {
            Swing.SwingPosition.POSITION_CENTER -> "Down The Line"
            Swing.SwingPosition.POSITION_LEFT -> "Face On Left"
            Swing.SwingPosition.POSITION_RIGHT -> "Face On Right"
            else -> {
                "Undefined"
            }
        }
    }
}
