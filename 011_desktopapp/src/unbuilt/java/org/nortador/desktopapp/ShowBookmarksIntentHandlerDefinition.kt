/*
 * Creates a ShowBookmarksIntentHandler from two browser collaborators looked up in the Koin scope,
 * passed positionally with BrowserApplicationService first and BrowserApplications second.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ShowBookmarksIntentHandler
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications

object ShowBookmarksIntentHandlerDefinition : (Scope, ParametersHolder) -> ShowBookmarksIntentHandler {
    /**
     * The return type is inferred from the constructor call, so it stays
     * ShowBookmarksIntentHandler as the implemented function type requires.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
        ShowBookmarksIntentHandler(scope.get<BrowserApplicationService>(), scope.get<BrowserApplications>())
}
