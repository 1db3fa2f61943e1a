/*
 * Koin definition whose invoke constructs OpenReminderLinkImpl around the DesktopWrapper resolved
 * from the calling scope. It ignores the parameters holder entirely.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object OpenReminderLinkDefinition : (Scope, ParametersHolder) -> OpenReminderLinkImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenReminderLinkImpl =
        OpenReminderLinkImpl(scope.get<DesktopWrapper>())
}
