/*
 * Adds view helpers that hide the soft keyboard, toggle visibility, and briefly disable a view
 * after a click to block repeat taps.
 */
package com.rallarel.SwingCatalyst.presentation.tools.ext

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

private const val BUTTON_CLICK_DISABLED_TIME = 1_000L

fun View.hideKeyboard(context: Context?) {
    clearFocus()
    // Without a context there is no keyboard to hide.
    val inputMethodManager=context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.hideSoftInputFromWindow(windowToken,0)
}

fun View.makeVisible(value:Boolean){
    if (value) this.visibility= View.VISIBLE else this.visibility= View.GONE
}

/**
 * The sense is inverted from makeVisible: true hides the view, and INVISIBLE keeps its layout
 * space, unlike GONE.
 */
fun View.hide(value:Boolean){
    if (value) this.visibility= View.INVISIBLE else this.visibility= View.VISIBLE
}

fun View.disableAfterClick() {
    isEnabled = false
    // The view is re-enabled one second later by a runnable posted to its own queue.
    postDelayed({
        try {
            isEnabled = true
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }, BUTTON_CLICK_DISABLED_TIME)
}
