/*
 * Picks a restart function for the host OS and passes it, together with the quit-or-restart
 * broadcast use case, to the decorator that Koin receives.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

internal object RestartFunctionNotificationDecoratorFactory : (Scope, ParametersHolder) -> RestartFunctionNotificationDecorator {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RestartFunctionNotificationDecorator =
        RestartFunctionNotificationDecorator(
            when (HostOS.hostOs) {
                // All three restart functions are built from the same StageConfig in the scope.
                OS.MacOS -> MacRestartFunction(scope.get<StageConfig>())
                OS.Windows -> WindowsRestartFunction(scope.get<StageConfig>())
                else -> BaseRestartFunction(scope.get<StageConfig>())
            },
            scope.get<QuitOrRestartBroadcastUseCase>(),
        )
}
