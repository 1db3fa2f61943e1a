package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RobotFactory : (Scope, ParametersHolder) -> Robot {

    /**
     * Robot() throws AWTException or HeadlessException where low-level input control is
     * unavailable.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): Robot {
        return Robot()
    }
}
