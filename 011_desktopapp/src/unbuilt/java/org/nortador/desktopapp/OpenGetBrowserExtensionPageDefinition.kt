/*
 * Koin definition that builds OpenGetBrowserExtensionPageImpl from a scope, resolving both of its
 * constructor arguments from that scope's definitions.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl

internal object OpenGetBrowserExtensionPageDefinition : (Scope, ParametersHolder) -> OpenGetBrowserExtensionPageImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenGetBrowserExtensionPageImpl =
        scope.run {
            OpenGetBrowserExtensionPageImpl(
                wrapper = get(),
                stageConfig = get()
            )
        }
}
