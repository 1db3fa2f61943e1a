/*
 * Builds ShortcutDataDaoModernImpl from the scope, eagerly resolving the file storage and the
 * stage config. Unlike the transition definitions, it needs no flag and no lazy provider.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl

internal object ShortcutDataDaoModernImplDefinition : (Scope, ParametersHolder) -> ShortcutDataDaoModernImpl {
  override fun invoke(single: Scope, it: ParametersHolder): ShortcutDataDaoModernImpl {
    return ShortcutDataDaoModernImpl(
      preferencesFileStorage = single.get(),
      stageConfig = single.get(),
    )
  }
}
