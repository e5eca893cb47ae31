/*
 * Supplies an AssetRepository on demand from Koin, taking the container from the given
 * ComponentCallbacks. It is invoked as a function, so the lookup happens only when the value is
 * first requested.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import android.content.ComponentCallbacks
import com.rallarel.SwingCatalyst.domain.AssetRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.Koin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class InjectAssetRepository(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : () -> AssetRepository {
    override fun invoke(): AssetRepository {
        val koin: Koin = callbacks.getKoin()
        // The given scope is searched first, and the component's Koin container is used only when
        // scope is null.
        return scope?.get(AssetRepository::class, qualifier, parameters)
            ?: koin.get(AssetRepository::class, qualifier, parameters)
    }
}
