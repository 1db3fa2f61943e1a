/*
 * Koin definition that builds a KeyboardServiceImpl from a Robot, the host operating system value
 * held by HostOS and the StageConfig from the scope.
 */
package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl

internal object KeyboardServiceFactory : Function2<Scope, ParametersHolder, KeyboardServiceImpl> {
    /**
     * Robot comes in through inject, a Kotlin Lazy, so it is resolved from the scope only when
     * first read, while StageConfig is resolved at once.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): KeyboardServiceImpl =
        KeyboardServiceImpl(
            robot = scope.inject<Robot>(),
            hostOS = HostOS.hostOs,
            stageConfig = scope.get<StageConfig>(),
        )
}
