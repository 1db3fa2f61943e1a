/*
 * Creates the FtueDaoModernImpl when Koin resolves it. The PreferencesFileStorage it needs is
 * obtained from the scope that Koin passes to invoke.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object FtueDaoDefinition : (Scope, ParametersHolder) -> FtueDaoModernImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): FtueDaoModernImpl {
        return FtueDaoModernImpl(scopeInstance.get<PreferencesFileStorage>())
    }
}
