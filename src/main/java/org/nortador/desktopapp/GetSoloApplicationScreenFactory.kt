package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen

/**
 * Passes HostOS.hostOs as read at construction; parameters go unused.
 */
val GetSoloApplicationScreenFactory: (Scope, ParametersHolder) -> GetSoloApplicationScreen = { scope, _ ->
    GetSoloApplicationScreen(HostOS.hostOs, scope.get())
}
