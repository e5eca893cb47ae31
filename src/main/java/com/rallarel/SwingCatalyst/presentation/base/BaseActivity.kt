/*
 * Gives activities shared helpers for a progress indicator, error reporting and clearing the
 * fragment back stack. showProgress makes the view with id progress_bar visible and sets a window
 * flag that blocks touch input. hideProgress clears both, so the two calls must be paired or
 * touches stay blocked. Neither call does anything if the layout has no progress_bar view.
 */
package com.rallarel.SwingCatalyst.presentation.base

import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.base.Error

abstract class BaseActivity : AppCompatActivity() {

    fun showProgress() {
        findViewById<ProgressBar>(R.id.progress_bar)?.run {
            visibility = View.VISIBLE
            // Block touch input while the progress bar is shown
            this@BaseActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
    }

    fun hideProgress() {
        findViewById<ProgressBar>(R.id.progress_bar)?.run {
            this@BaseActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            visibility = View.GONE
        }
    }

    fun errorLog(error: Throwable) {
        // The tag is the runtime subclass's simple name, so each activity logs under its own name.
        Log.e(this::class.java.simpleName, error.message, error)
    }

    fun errorToast(error: Throwable) {
        errorLog(error)
        showToast(error.message ?: "Internal application error.")
    }

    fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun handleError(error: Error) {
        // A 401 code returns early, with neither a toast nor a log entry.
        if (error.code == 401) {
            return
        }

        showToast(if (!error.message.isNullOrEmpty()) {
            error.message.toString()
        } else {
            "Something went wrong. Try again."
        })

        Log.e(this::class.java.name, error.exception.message, error.exception)
    }

    fun removeFragmentsBackStack() {
        // A null name with the inclusive flag pops every entry on the back stack.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
