/*
 * Picks the restart function for Koin by host OS: the Windows or Mac subclass, or the base class
 * for any other OS, each built from the scope's StageConfig.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.WindowsRestartFunction

private object RestartFunctionFactory : Function2<Scope, ParametersHolder, BaseRestartFunction> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BaseRestartFunction {
        // StageConfig is the only dependency, resolved once, in whichever branch matches.
        return when (HostOS.hostOs) {
            OS.Windows -> WindowsRestartFunction(scope.get<StageConfig>())
            OS.MacOS -> MacRestartFunction(scope.get<StageConfig>())
            else -> BaseRestartFunction(scope.get<StageConfig>())
        }
    }
}
