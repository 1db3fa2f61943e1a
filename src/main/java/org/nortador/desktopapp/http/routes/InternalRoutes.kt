/*
 * Registers a GET /login route that redirects the caller to the login URL supplied by an
 * OAuth2Helper injected from Koin.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.http.OAuth2Helper

fun Route.internalRoutes() {
    val helper by inject<OAuth2Helper>()
    // redirect user to the login URL
    get("/login") { call.respondRedirect(helper.loginUrl) }
}
