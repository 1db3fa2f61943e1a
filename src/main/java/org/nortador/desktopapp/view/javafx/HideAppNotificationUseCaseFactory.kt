/*
 * Koin definition that creates a HideAppNotificationUseCaseImpl, which needs no dependencies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl

/**
 * Registered as single, so one instance is shared.
 */
internal val HideAppNotificationUseCaseFactory = { _: Scope, _: ParametersHolder ->
    HideAppNotificationUseCaseImpl()
}
