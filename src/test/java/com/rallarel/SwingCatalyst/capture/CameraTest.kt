/*
 * Exercises the camera screen of CaptureActivity. It covers the permission request made when Home
 * opens Capture, and the preview, which holds camera "0" open only while the fragment is resumed.
 * It also covers the hand, position, timer, flip and club controls, and recording through to
 * trimming. Tests open the camera, click controls by id, check the drawables, visibility and texts
 * that result, and run the main looper whenever timers or answers are due.
 */
package com.rallarel.SwingCatalyst.capture

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.screen.capture.CaptureActivity
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.CameraFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim.TrimFragment
import com.rallarel.SwingCatalyst.presentation.screen.club.ClubActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The camera screen: permissions, preview, controls and recording. */
class CameraTest : CaptureTestBase() {

    /**
     * The order of the request; the result arrays passed below line up with it, so the second
     * result answers the storage permission.
     */
    private val permissions = listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    /** Opens Capture from Home's Capture item and answers its permission request. */
    private fun captureFromHome(home: HomeActivity, vararg results: Int): CaptureActivity {
        // Selecting the Capture item makes Home start CaptureActivity, which launchNext then
        // creates.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_capture
        val activity = launchNext() as CaptureActivity
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions, request.requestedPermissions.toList())
        // Replays the last permission request with the given results, as the system would answer
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        return activity
    }

    @Test
    fun captureAsksForPermissionsAndShowsTheCameraWhileResumed() {
        // Denied up front so that Capture has to ask for all three.
        shadowOf(app).denyPermissions(*permissions.toTypedArray())
        val home = launch(HomeActivity::class.java)
        shadowOf(app).clearNextStartedActivities() // Home opened Capture on its own at start

        val g = PackageManager.PERMISSION_GRANTED
        // Refusing storage alone is enough for Capture to show the camera-and-storage toast and
        // finish.
        val denied = captureFromHome(home, g, PackageManager.PERMISSION_DENIED, g)
        assertEquals(app.getString(R.string.error_camera_and_storage_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)

        openCamera(captureFromHome(home, g, g, g))
        val camera = shown as CameraFragment
        assertEquals(listOf("0"), openCameras())
        // Capping the fragment at STARTED closes the camera, and raising it back to RESUMED opens
        // it again.
        capture.supportFragmentManager.beginTransaction().setMaxLifecycle(camera, Lifecycle.State.STARTED).commitNow()
        assertEquals(emptyList<String>(), openCameras())
        capture.supportFragmentManager.beginTransaction().setMaxLifecycle(camera, Lifecycle.State.RESUMED).commitNow()
        // The reopened camera is checked only after the looper has run the pending work.
        idle()
        assertEquals(listOf("0"), openCameras())
    }

    @Test
    fun cameraControls() {
        openCamera()
        val hand = view<ImageView>(R.id.iv_swing_hand)
        val position = view<ImageView>(R.id.iv_swing_position)
        val overlay = view<ImageView>(R.id.iv_swing_position_placeholder)
        assertTrue(hand.shows(R.drawable.ic_hand_right))
        click(R.id.iv_swing_hand)
        assertTrue(hand.shows(R.drawable.ic_hand_left))

        // Centre → right (forces the right hand) → left (forces the left hand) → none → centre.
        assertTrue(position.shows(R.drawable.ic_position_center) && overlay.shows(R.drawable.ic_position_placeholder_center))
        click(R.id.iv_swing_position)
        assertTrue(position.shows(R.drawable.ic_position_right) && overlay.shows(R.drawable.ic_position_placeholder_right))
        assertTrue(hand.shows(R.drawable.ic_hand_right))
        click(R.id.iv_swing_position)
        assertTrue(position.shows(R.drawable.ic_position_left) && overlay.shows(R.drawable.ic_position_placeholder_left))
        assertTrue(hand.shows(R.drawable.ic_hand_left))
        click(R.id.iv_swing_position)
        assertTrue(position.shows(R.drawable.ic_position_none))
        // The none position leaves the overlay with no drawable at all.
        assertNull(overlay.drawable)
        click(R.id.iv_swing_position)
        assertTrue(position.shows(R.drawable.ic_position_center))

        // Timer: off → 5 → 10 → 15 s → off.
        for (seconds in listOf(5, 10, 15)) {
            // Each click moves the timer to the next duration, and the banner shows that number of
            // seconds.
            click(R.id.iv_timer)
            assertTrue(view<ImageView>(R.id.iv_timer).shows(R.drawable.ic_timer_active))
            assertEquals(View.VISIBLE, view<View>(R.id.container_timer).visibility)
            assertEquals(app.getString(R.string.camera_timer_message, seconds), view<TextView>(R.id.tv_timer).text)
        }
        click(R.id.iv_timer)
        assertTrue(view<ImageView>(R.id.iv_timer).shows(R.drawable.ic_timer))
        assertEquals(View.GONE, view<View>(R.id.container_timer).visibility)

        // Flipping switches the open camera between ids 0 and 1 and back.
        click(R.id.iv_flip_camera)
        assertEquals(listOf("1"), openCameras())
        click(R.id.iv_flip_camera)
        assertEquals(listOf("0"), openCameras())

        // Club: the picker opens on the current club; the picked one shows with its icon and name.
        assertEquals(View.GONE, view<View>(R.id.tv_swing_club).visibility)
        click(R.id.tv_swing_club)
        val picker = launchNext() as ClubActivity
        // The picker receives the current club id as club_id, and 0 is expected before any club
        // has been picked.
        assertEquals(0, picker.intent.getIntExtra("club_id", -1))
        val clubs = picker.findViewById<RecyclerView>(R.id.rv_clubs)
        // Waits until the list has more than one item and more than one laid-out row, because row
        // 1 is clicked next.
        waitFor("the clubs") { (clubs.adapter?.itemCount ?: 0) > 1 && clubs.childCount > 1 }
        clubs.getChildAt(1).performClick() // Driver
        // Hands the picker's result code and data to Capture as its activity result.
        shadowOf(capture).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(view<ImageView>(R.id.iv_swing_club).shows(R.drawable.ic_club_wood))
        assertEquals("Driver", view<TextView>(R.id.tv_swing_club).text)
        // Once a club is picked, the club label shows its name and becomes visible.
        assertEquals(View.VISIBLE, view<View>(R.id.tv_swing_club).visibility)
    }

    @Test
    fun recordStartsAndStopsATooShortOneIsRefusedALongerOneOpensTrim() {
        openCamera()
        val short = startRecording()
        assertEquals(View.VISIBLE, view<View>(R.id.container_recording).visibility)
        assertEquals(View.GONE, view<View>(R.id.container_header).visibility)
        assertTrue(view<ImageView>(R.id.iv_record).shows(R.drawable.ic_record_stop))
        // The file being recorded lies in the app's external cache.
        assertTrue(short.path.startsWith(app.externalCacheDir!!.path))
        click(R.id.iv_record)
        // Stopping at once gives a clip under 1 s, which is refused with a toast, and the camera
        // screen stays.
        assertEquals("Video Can't be less than 1 sec", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view<View>(R.id.container_recording).visibility)
        assertTrue(view<ImageView>(R.id.iv_record).shows(R.drawable.ic_record_start))
        assertTrue(shown is CameraFragment)

        // With the 5 s timer, the countdown counts down and its end starts recording.
        click(R.id.iv_timer)
        // Files already in the user folder, so that the recording is the single file added after
        // the countdown.
        val before = userDir.listFiles()!!.toSet()
        click(R.id.iv_record)
        idle(1100)
        // After 1.1 s of the 5 s countdown the banner reads 4, and recording has not begun.
        assertEquals(app.getString(R.string.camera_timer_message, 4), view<TextView>(R.id.tv_timer).text)
        assertEquals(View.GONE, view<View>(R.id.container_recording).visibility)
        idle(4000)
        // Another 4 s takes the countdown past its end at 5 s, so recording has started and the
        // timer banner is gone.
        assertEquals(View.VISIBLE, view<View>(R.id.container_recording).visibility)
        assertEquals(View.GONE, view<View>(R.id.container_timer).visibility)
        val file = (userDir.listFiles()!!.toSet() - before).single()
        // A 6 s clip is long enough, so Capture opens TrimFragment with the file path as its uri
        // argument.
        finishRecording(file, 6.0)
        val trim = shown as TrimFragment
        assertEquals(file.path, trim.requireArguments().getString("uri"))
    }
}
