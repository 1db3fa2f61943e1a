/*
 * Registers a GET /health route that answers with a HealthResponse built from the browser
 * connection state and the stored product type.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.HealthResponse
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.getOrDefault

fun Route.healthRoutes() {
    val browserConnectionState by inject<BrowserConnectionState>()
    val persistentConfigDao by inject<PersistentConfigDao>()
    get("/health") {
        // Both values are read on each request rather than at registration, so the reply shows the
        // state at call time.
        call.respond(HealthResponse(
            browserConnectionState.connectionState.value,
            persistentConfigDao.get().productType.getOrDefault(),
        ))
    }
}
