/*
 * Handles POST /bringtofront by reading a SetForegroundParams body, passing it to
 * BrowserSetForegroundService and returning the service's message as the response.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.SetForegroundParams

fun Route.windowManagementRoutes() {
    // Koin resolves this lazily on first access, so the service must be registered before the
    // first request arrives.
    val service by inject<BrowserSetForegroundService>()

    post("/bringtofront") {
        val params = call.receive<SetForegroundParams>()
        val message = service.setForeground(params)
        call.respond(message)
    }
}
