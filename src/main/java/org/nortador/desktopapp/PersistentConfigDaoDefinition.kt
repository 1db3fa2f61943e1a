/*
 * Supplies a PersistentConfigDaoModernImpl to Koin. When the definition runs, it resolves
 * PreferencesFileStorage from the scope it receives and passes it as the only constructor
 * argument.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object PersistentConfigDaoDefinition : (Scope, ParametersHolder) -> PersistentConfigDaoModernImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): PersistentConfigDaoModernImpl {
        return PersistentConfigDaoModernImpl(scopeInstance.get<PreferencesFileStorage>())
    }
}
