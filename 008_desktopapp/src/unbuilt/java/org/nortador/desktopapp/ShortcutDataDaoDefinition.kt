/*
 * Koin definition that builds a ShortcutDataDaoModernImpl from two scope dependencies: the
 * PreferencesFileStorage and the StageConfig.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl

internal object ShortcutDataDaoDefinition : (Scope, ParametersHolder) -> ShortcutDataDaoModernImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): ShortcutDataDaoModernImpl {
        val persistentConfigDao = scopeInstance.get<PreferencesFileStorage>()
        val stageConfig = scopeInstance.get<StageConfig>()
        // The argument order follows the constructor, storage first and then stage config. Both
        // are fetched from the same scope that Koin passed in.
        return ShortcutDataDaoModernImpl(persistentConfigDao, stageConfig)
    }
}
