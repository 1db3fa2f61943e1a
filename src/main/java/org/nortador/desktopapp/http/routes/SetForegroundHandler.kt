/*
 * Handles a set-foreground HTTP request by reading SetForegroundParams from the request body,
 * passing them to the browser set-foreground service, and sending back the service's result.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.SetForegroundParams

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleSetForeground(service: Lazy<BrowserSetForegroundService>) {
    val params = call.receive<SetForegroundParams>()
    // Reading the Lazy's value creates the service on the first request that reaches this line,
    // then reuses that same instance.
    val result = service.value.setForeground(params)
    call.respond(result)
}
