package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import androidx.lifecycle.LifecycleOwner
import org.koin.android.viewmodel.ViewModelParameters
import org.koin.android.viewmodel.ext.android.getKoin
import org.koin.android.viewmodel.getViewModel
import org.koin.core.Koin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Supplies SwingDetailsViewModel through Koin's view-model support, tied to owner's lifecycle.
 */
internal class CreateSwingDetailsViewModel(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : () -> SwingDetailsViewModel {
    override fun invoke(): SwingDetailsViewModel {
        val koin: Koin = owner.getKoin()
        // Each invoke builds new parameters; a null scope falls back to the default scope, as in
        // InjectAssetRepository.
        return koin.getViewModel(
            ViewModelParameters(
                SwingDetailsViewModel::class,
                this@CreateSwingDetailsViewModel.owner,
                scope ?: koin.defaultScope,
                this@CreateSwingDetailsViewModel.qualifier,
                null,
                this@CreateSwingDetailsViewModel.parameters
            )
        )
    }
}
