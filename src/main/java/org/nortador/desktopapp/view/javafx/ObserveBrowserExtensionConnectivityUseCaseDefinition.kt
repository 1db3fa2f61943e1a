/*
 * Builds the browser-extension connectivity adapter from a Koin scope by wrapping the
 * BrowserConnectionState found there. The get call throws if the scope has no definition for that
 * type.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl

@Suppress("FunctionName")
object ObserveBrowserExtensionConnectivityUseCaseDefinition : Function2<Scope, ParametersHolder, ObserveBrowserExtensionConnectivityUseCaseImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): ObserveBrowserExtensionConnectivityUseCaseImpl =
        ObserveBrowserExtensionConnectivityUseCaseImpl(scope.get<BrowserConnectionState>())
}
