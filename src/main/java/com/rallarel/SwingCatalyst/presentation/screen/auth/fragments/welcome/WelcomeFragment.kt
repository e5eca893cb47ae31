/*
 * Welcome screen shown after sign-in or sign-up: it displays the name and avatar passed in its
 * arguments, then gets the Firebase instance token and registers it through WelcomeViewModel.
 * Every path, whether the token task fails, yields no token, or the registration reports either
 * result, ends in openHome, which waits two seconds before asking the host to show home. The host
 * activity must implement FragmentInteractionListener, which onAttach enforces. The listener is
 * cleared in onDetach, so a delayed call after detaching does nothing.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.welcome

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.tools.ext.deviceId as androidId
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver

import java.util.Timer
import java.util.TimerTask

import org.koin.androidx.viewmodel.ext.android.viewModel

class WelcomeFragment : BaseFragment() {
    private val mViewModel: WelcomeViewModel by viewModel()

    interface FragmentInteractionListener {
        fun openHome()
    }

    private var mListener: FragmentInteractionListener? = null

    companion object {
        private const val EXTRA_FULL_NAME = "name"
        private const val EXTRA_AVATAR = "avatar"
        private const val EXTRA_REGISTER = "resgister"

        /**
         * Values go into the arguments bundle rather than fields, so they survive the fragment
         * being recreated.
         */
        fun newInstance(
            fullName: String,
            avatar: String,
            register: Boolean
        ) = WelcomeFragment().apply {
            arguments = Bundle().also {
                it.putString(EXTRA_FULL_NAME, fullName)
                it.putString(EXTRA_AVATAR, avatar)
                it.putBoolean(EXTRA_REGISTER, register)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("context must be instance of ${this::class.java.simpleName}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<TextView>(R.id.tv_userName).let {
            it.text = arguments?.getString(EXTRA_FULL_NAME)
        }

        // While the avatar loads, or if no avatar address was passed, the placeholder drawable is
        // shown.
        Glide.with(activity!!)
            .load(arguments?.getString(EXTRA_AVATAR))
            .placeholder(R.drawable.ic_avatar_placeholder)
            .into(view!!.findViewById<ImageView>(R.id.iv_userLogo))

        Log.w("FCM", "onRegister. Getting FCM token")
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener<InstanceIdResult>() {
            Log.w("FCM", "FCM token task success: ${it.isSuccessful}")
            // A failed token task skips registration but still leads home.
            if (!it.isSuccessful) {
                openHome()
                return@OnCompleteListener
            }
            val newToken: String? = it.result?.token
            Log.w("FCM", "FCM registering new token")

            // A successful task can still carry no token, and that case also goes straight home.
            if (newToken == null) {
                openHome()
                return@OnCompleteListener
            }
            // Home is opened whether the token registration succeeds or fails
            mViewModel.sendFirebaseToken(context!!.androidId, newToken)
                .observe(this, SObserver({
                    openHome()
                }, {
                    openHome()
                }))
        })
    }

    /**
     * The delay runs on the Timer's own thread, so the listener call has to be posted back to the
     * UI thread.
     */
    private fun openHome() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // One task only: its thread ends with it.
                timer.cancel()
                // If the fragment has already left its activity, activity is null and nothing
                // happens.
                activity?.runOnUiThread {
                    mListener?.openHome()
                }
            }
        }, 2000)
    }

    override fun onDetach() {
        // Dropping the listener keeps a pending openHome from calling into an activity this
        // fragment no longer belongs to.
        mListener = null
        super.onDetach()
    }
}
