/*
 * Koin definition function that creates an OpenHelpUseCaseImpl from the scope's StageConfig and
 * DesktopWrapper.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object OpenHelpUseCaseFactory : (Scope, ParametersHolder) -> OpenHelpUseCaseImpl {
    /**
     * The parameters holder is ignored, and a missing binding makes scope.get throw.
     */
    override fun invoke(scope: Scope, it: ParametersHolder) =
        OpenHelpUseCaseImpl(scope.get<StageConfig>(), scope.get<DesktopWrapper>())
}
