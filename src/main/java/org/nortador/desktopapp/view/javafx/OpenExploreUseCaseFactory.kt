/*
 * Koin definition function that creates an OpenExploreUseCaseImpl from the StageConfig and
 * DesktopWrapper bound in the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object OpenExploreUseCaseFactory :
    (Scope, ParametersHolder) -> OpenExploreUseCaseImpl {
    /**
     * Both are resolved eagerly, and the parameters holder is ignored.
     */
    override fun invoke(scope: Scope, it: ParametersHolder) =
        OpenExploreUseCaseImpl(scope.get<StageConfig>(), scope.get<DesktopWrapper>())
}
