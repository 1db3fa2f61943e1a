/*
 * Supplies Koin with a FirmwareVersionMetaDataDaoModernImpl. Invoke takes the
 * PreferencesFileStorage from the calling scope and passes it to the constructor, so that storage
 * must be resolvable before this definition can run.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object FirmwareVersionMetaDataDaoDefinition : (Scope, ParametersHolder) -> FirmwareVersionMetaDataDaoModernImpl {
    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): FirmwareVersionMetaDataDaoModernImpl {
        return FirmwareVersionMetaDataDaoModernImpl(scopeInstance.get<PreferencesFileStorage>())
    }
}
