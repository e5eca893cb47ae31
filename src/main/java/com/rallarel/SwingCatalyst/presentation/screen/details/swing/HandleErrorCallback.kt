/*
 * Adapter that passes an Error to the activity's handleError, for APIs expecting an (Error) ->
 * Unit.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import com.rallarel.SwingCatalyst.domain.base.Error

internal class HandleErrorCallback(private val activity: SwingDetailsActivity) : (Error) -> Unit {
    override fun invoke(error: Error) {
        activity.handleError(error)
    }
}
