/*
 * Koin definition that constructs a java.awt.Robot; that constructor throws in headless
 * environments, so resolving this type fails there.
 */
package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RobotDefinition: (Scope, ParametersHolder) -> Robot {
    override fun invoke(scope: Scope, holder: ParametersHolder): Robot {
        return Robot()
    }

}
