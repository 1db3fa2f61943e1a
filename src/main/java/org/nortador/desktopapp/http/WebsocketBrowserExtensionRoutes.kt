/*
 * Installs every route group of the local server onto a Ktor Routing tree. As a function object,
 * it can be passed wherever a (Routing) -> Unit configuration block is expected.
 */
package org.nortador.desktopapp.http

import io.ktor.server.plugins.ratelimit.rateLimit
import io.ktor.server.routing.Routing

import org.nortador.desktopapp.http.routes.authRoutes
import org.nortador.desktopapp.http.routes.diagnosticRoutes
import org.nortador.desktopapp.http.routes.healthRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCWebSocketRoutes
import org.nortador.desktopapp.http.routes.internalRoutes
import org.nortador.desktopapp.http.routes.pingRoute
import org.nortador.desktopapp.http.routes.windowManagementRoutes
import org.nortador.desktopapp.http.routes.workflowRoutes

object WebsocketBrowserExtensionRoutes : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        // with makes routing the receiver, so each extension call below adds its endpoints to this
        // same tree, in the order written.
        with(routing) {
            pingRoute()
            authRoutes()
            healthRoutes()
            diagnosticRoutes()
            internalRoutes()
            workflowRoutes()
            windowManagementRoutes()
            interInstanceIPCRoutes()
            interInstanceIPCWebSocketRoutes()
            rateLimit {
            }
        }
    }
}
