/*
 * Attaches listeners to text fields that turn the Done IME action and every text edit into simple
 * callbacks, and reads trimmed text with a default.
 */
package com.rallarel.SwingCatalyst.presentation.tools.ext

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText

fun TextInputEditText.onDoneActionClick(onDoneClick: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onDoneClick()
        }
        // Returning false leaves the event unconsumed, so the system's default editor action still
        // runs after the callback.
        false
    }
}

/**
 * crossinline is needed because the lambda is called from inside an anonymous TextWatcher, not
 * directly in this body.
 */
inline fun TextInputEditText.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            // A null Editable becomes the string "null" here, not an empty string.
            afterTextChanged.invoke(editable.toString())
        }
    })
}

inline fun TextView.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    })
}

/**
 * JvmOverloads gives Java callers an extra overload without the default argument.
 */
@JvmOverloads
fun TextInputEditText.get(default: String = ""): String {
    // The result is trimmed. The default is used when the text is null or blank.
    return this.text?.toString()?.trim()?.ifEmpty { default } ?: default
}
