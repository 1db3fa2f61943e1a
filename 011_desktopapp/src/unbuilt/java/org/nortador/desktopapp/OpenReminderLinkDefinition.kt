/*
 * Koin definition that builds OpenReminderLinkImpl, passing it one dependency resolved from the
 * given scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl

internal object OpenReminderLinkDefinition : (Scope, ParametersHolder) -> OpenReminderLinkImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenReminderLinkImpl =
        scope.run {
            // The argument is positional, so its type, and therefore the definition Koin picks,
            // follows the constructor's first parameter.
            OpenReminderLinkImpl(
                get()
            )
        }
}
