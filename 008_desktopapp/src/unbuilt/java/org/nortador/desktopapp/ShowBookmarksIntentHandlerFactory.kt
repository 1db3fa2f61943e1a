/*
 * Builds a ShowBookmarksIntentHandler for Koin by resolving its two constructor dependencies from
 * the given scope; the ParametersHolder is never read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ShowBookmarksIntentHandler
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications

internal object ShowBookmarksIntentHandlerFactory : Function2<Scope, ParametersHolder, ShowBookmarksIntentHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): ShowBookmarksIntentHandler {
        // Arguments are positional: the BrowserApplicationService comes first, then
        // BrowserApplications, and each lookup without a qualifier takes the scope's unqualified
        // definition for that class.
        return ShowBookmarksIntentHandler(
            scope.get(
                clazz = BrowserApplicationService::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = BrowserApplications::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
