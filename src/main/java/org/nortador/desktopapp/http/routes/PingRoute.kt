/*
 * Adds a GET /ping endpoint to whichever Ktor route it extends.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.pingRoute() {
    get("/ping") {
        // Replies with the fixed text "pong" and the default 200 status.
        call.respondText(text = "pong")
    }
}
