/*
 * Koin definition that builds the UI state from the application section of the stage
 * configuration.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.state.UIState

internal object UIStateDefinition: (Scope, ParametersHolder) -> UIState {
    override fun invoke(scope: Scope, holder: ParametersHolder): UIState {
        val applicationConfig = scope.get<StageConfig>().applicationConfig
        // For example, display name Foo, version 1.2 and env dev give the title "Foo - 1.2 (dev)";
        // the version is also passed to UIState on its own.
        val appTitle = "${applicationConfig.appDisplayName} - ${applicationConfig.appVersion} (${applicationConfig.appEnv})"
        return UIState(appTitle, applicationConfig.appVersion)
    }

}
