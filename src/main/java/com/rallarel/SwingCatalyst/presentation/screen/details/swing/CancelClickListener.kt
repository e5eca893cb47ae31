/*
 * Dialog button listener that only dismisses its dialog and does nothing else.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
