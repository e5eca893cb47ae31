/*
 * Dialog button listener that only dismisses its dialog, with no other action.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import android.content.DialogInterface

internal object DeleteSwingClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
