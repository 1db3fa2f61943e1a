/*
 * Builds a FirmwareVersionMetaDataDaoModernImpl on the PreferencesFileStorage resolved from the
 * Koin scope, returning the concrete class and ignoring any parameters passed in.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object FirmwareVersionMetaDataDaoDefinition : (Scope, ParametersHolder) -> FirmwareVersionMetaDataDaoModernImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FirmwareVersionMetaDataDaoModernImpl {
        return FirmwareVersionMetaDataDaoModernImpl(scope.get<PreferencesFileStorage>())
    }
}
