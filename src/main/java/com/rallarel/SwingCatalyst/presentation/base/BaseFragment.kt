/*
 * Forwards progress and error calls to the hosting activity when it is a BaseActivity; with any
 * other host, or none, the calls do nothing.
 */
package com.rallarel.SwingCatalyst.presentation.base

import androidx.fragment.app.Fragment

import com.rallarel.SwingCatalyst.domain.base.Error

abstract class BaseFragment : Fragment() {

    fun showProgress() {
        (activity as? BaseActivity)?.run {
            showProgress()
        }
    }

    fun hideProgress() {
        (activity as? BaseActivity)?.run {
            hideProgress()
        }
    }

    fun handleError(error: Error) {
        (activity as? BaseActivity)?.run {
            handleError(error)
        }
    }
}
