/*
 * Shows the screen that follows a finished trim and passes the user's choice to the host activity.
 * newInstance stores the clip's uri in the arguments. onActivityCreated reads it back and wires
 * three controls: capture another swing, view this swing, and an underlined text link that closes
 * the activity. The host must implement FragmentInteractionListener, or attaching fails.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment

class TrimSuccessFragment: BaseFragment() {

    companion object {
        private const val EXTRA_URI = "uri"

        fun newInstance(uri:String): TrimSuccessFragment {
            val fragment = TrimSuccessFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_URI, uri)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mListener: FragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that does not implement the interface makes onAttach throw a
        // RuntimeException.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("context must be instance of ${TrimSuccessFragment::class.java.simpleName}")
        }
    }

    interface FragmentInteractionListener {
        fun captureAnotherSwing()
        fun viewSwing(uri: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trim_success, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val uri = arguments?.getString(EXTRA_URI)

        requireView().findViewById<Button>(R.id.btn_captureAnotherSwing).setOnClickListener {
            mListener?.captureAnotherSwing()
        }

        requireView().findViewById<Button>(R.id.btn_viewSwing).setOnClickListener {
            // With no uri argument, tapping this button does nothing.
            if (uri != null) {
                mListener?.viewSwing(uri)
            }
        }

        // Adds the underline flag with a bitwise OR, so the view's existing paint flags are kept.
        requireView().findViewById<TextView>(R.id.tvGoToExplorer).paintFlags = requireView().findViewById<TextView>(R.id.tvGoToExplorer).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.tvGoToExplorer).setOnClickListener {
            // Finishes the host activity directly instead of going through the listener.
            activity?.finish()
        }
    }
}
