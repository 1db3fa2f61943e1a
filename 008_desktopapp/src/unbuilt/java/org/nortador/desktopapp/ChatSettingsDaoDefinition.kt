/*
 * Builds a ChatSettingsDaoModernImpl as a Koin definition function. Koin calls invoke with the
 * resolving scope, and the store is wired to that scope's PreferencesFileStorage.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.ChatSettingsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object ChatSettingsDaoDefinition : (Scope, ParametersHolder) -> ChatSettingsDaoModernImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): ChatSettingsDaoModernImpl {
        return ChatSettingsDaoModernImpl(scopeInstance.get<PreferencesFileStorage>())
    }
}
