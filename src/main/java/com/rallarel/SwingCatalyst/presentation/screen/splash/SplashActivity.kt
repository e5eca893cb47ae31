/*
 * Launch screen that sets up crash reporting and the default notification channel, then opens
 * AuthActivity and finishes itself. When the view model reports a stored auth token, it first
 * waits for the token refresh result and stores any returned token, and only then navigates;
 * otherwise it navigates at once. Push-message extras on the launching intent are passed on to
 * AuthActivity.
 */
package com.rallarel.SwingCatalyst.presentation.screen.splash

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.crashlytics.android.Crashlytics
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.app.Constants
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthActivity

import io.fabric.sdk.android.Fabric

import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity: AppCompatActivity() {

    private val mViewModel by viewModel<SplashViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(
            Fabric.Builder(this)
                .kits(Crashlytics())
                .debuggable(false)
                .build())
        createNotificationChannel()
        if (mViewModel.isAuthorized())
            // The observer is bound to this activity's lifecycle, and openAuth runs whether or not
            // the refresh returned data, so a refresh with no data still leads to AuthActivity
            // with the old token kept.
            mViewModel.refreshToken().observe(this, Observer {
                it.data?.run { mViewModel.saveToken(this) }
                openAuth()
            })
        else
            openAuth()
    }

    /**
     * Registering a channel whose id already exists does not add a second one, so this can run on
     * every launch.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val description = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                Constants.NOTIFICATION_DEFAULT,
                name,
                importance
            )
            channel.description = description
            // Register the channel with the system
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun openAuth() {
        startActivity(Intent(this, AuthActivity::class.java)
            .apply {
                // The message type is copied only when a message id is present; without the id,
                // neither extra is forwarded.
                if (this@SplashActivity.intent.hasExtra(Constants.KEY_MESSAGE_ID)) {
                    putExtra(Constants.KEY_MESSAGE_ID, this@SplashActivity.intent.getStringExtra(Constants.KEY_MESSAGE_ID))
                    putExtra(Constants.KEY_MESSAGE_TYPE, this@SplashActivity.intent.getStringExtra(Constants.KEY_MESSAGE_TYPE))
                }
            })
        // Finishing removes the splash from the back stack, so Back from AuthActivity does not
        // return here.
        finish()
    }
}
