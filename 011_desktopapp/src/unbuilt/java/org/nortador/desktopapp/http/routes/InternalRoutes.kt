/*
 * Adds a GET /login route that redirects to the helper's login URL.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.http.OAuth2Helper

fun Route.internalRoutes() {
	// Delegated through Koin's lazy inject, so the helper is resolved on first use inside the
	// handler.
	val helper by inject<OAuth2Helper>()

	get("/login") {
		call.respondRedirect(helper.loginUrl)
	}
}
