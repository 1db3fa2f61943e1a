/*
 * Koin definition that wires ShortcutServiceImpl to its DAO, web service client, error-event
 * source, wrapper, stage config and a lazily resolved ClientCore.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.core.ClientCore

internal object ShortcutServiceDefinition : (Scope, ParametersHolder) -> ShortcutServiceImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): ShortcutServiceImpl =
        scope.run {
            ShortcutServiceImpl(
                shortcutsDataDao = get(),
                nortadorWebServiceClient = get(),
                lazyClientCore = inject<ClientCore>(),
                observeUserInputErrorEvents = get(),
                wrapper = get(),
                stageConfig = get()
            )
        }
}
