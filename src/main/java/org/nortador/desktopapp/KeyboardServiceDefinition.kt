/*
 * Koin definition assembling KeyboardServiceImpl from an AWT Robot, the host operating system and
 * the stage config.
 */
package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl

internal object KeyboardServiceDefinition : (Scope, ParametersHolder) -> KeyboardServiceImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): KeyboardServiceImpl {
        // inject returns a Lazy, so the Robot is created only when the service first reads it, not
        // when this definition runs.
        val robot = scope.inject<Robot>()
        // Taken from HostOS directly rather than from the scope.
        val hostOs = HostOS.hostOs
        val stageConfig = scope.get<StageConfig>()
        return KeyboardServiceImpl(robot, hostOs, stageConfig)
    }
}
