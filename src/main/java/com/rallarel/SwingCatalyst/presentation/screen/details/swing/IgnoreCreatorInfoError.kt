/*
 * Error handler that deliberately discards the error it receives.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import com.rallarel.SwingCatalyst.domain.base.Error

internal object IgnoreCreatorInfoError : (Error) -> Unit {
    override fun invoke(error: Error) {
        // do nothing
    }
}
