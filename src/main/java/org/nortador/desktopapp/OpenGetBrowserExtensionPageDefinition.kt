/*
 * Koin definition building OpenGetBrowserExtensionPageImpl from the scope's StageConfig and
 * DesktopWrapper. It ignores the parameters holder, and Koin throws if either type is not
 * registered in that scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object OpenGetBrowserExtensionPageDefinition : (Scope, ParametersHolder) -> OpenGetBrowserExtensionPageImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenGetBrowserExtensionPageImpl {
        return OpenGetBrowserExtensionPageImpl(scope.get<StageConfig>(), scope.get<DesktopWrapper>())
    }
}
