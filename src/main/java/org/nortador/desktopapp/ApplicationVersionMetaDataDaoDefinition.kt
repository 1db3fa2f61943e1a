/*
 * Koin definition that produces an ApplicationVersionMetaDataDaoModernImpl. Invoke resolves
 * PreferencesFileStorage from the given scope and hands it to the constructor, so the store reads
 * and writes through whatever storage the scope provides.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object ApplicationVersionMetaDataDaoDefinition : (Scope, ParametersHolder) -> ApplicationVersionMetaDataDaoModernImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): ApplicationVersionMetaDataDaoModernImpl {
        return ApplicationVersionMetaDataDaoModernImpl(scopeInstance.get<PreferencesFileStorage>())
    }
}
