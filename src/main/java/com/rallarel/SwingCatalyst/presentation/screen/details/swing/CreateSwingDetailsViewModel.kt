/*
 * Resolves SwingDetailsViewModel from Koin each time it is invoked. The request is bound to the
 * owner's ViewModelStore, so the instance is stored and reused there rather than created fresh on
 * every call.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ViewModelParameter
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.androidx.viewmodel.scope.getViewModel
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class CreateSwingDetailsViewModel(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : () -> SwingDetailsViewModel {
    override fun invoke(): SwingDetailsViewModel {
        val koin: Koin = GlobalContext.get()
        // The class, qualifier and parameters identify the definition, and the owner's store holds
        // the resulting instance.
        val viewModelParameter = ViewModelParameter(
            SwingDetailsViewModel::class,
            qualifier,
            parameters,
            null,
            owner.viewModelStore,
            null
        )
        // A supplied scope takes precedence, and the global Koin container is used only when scope
        // is null.
        return scope?.getViewModel(viewModelParameter) ?: koin.getViewModel(viewModelParameter)
    }
}
