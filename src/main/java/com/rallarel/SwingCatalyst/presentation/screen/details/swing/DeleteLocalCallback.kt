/*
 * Confirmation callback that calls the activity's deleteLocal only when confirmed is true; a false
 * answer is ignored.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

internal class DeleteLocalCallback(private val activity: SwingDetailsActivity) :
    (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (confirmed) {
            activity.deleteLocal()
        }
    }
}
