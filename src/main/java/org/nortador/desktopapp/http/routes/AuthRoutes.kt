/*
 * Registers two GET endpoints on the local Ktor server that catch the browser's redirect back
 * after sign-in and sign-out. Each one reports the outcome to the injected state handler or error
 * observer, then sends the browser on to a teacher portal URL taken from the stage configuration.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.state.StateHandler
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors

fun Route.authRoutes() {
    // Koin's inject is lazy, so these are resolved on first use inside a request.
    val handler by inject<StateHandler>()
    val config by inject<StageConfig>()
    val localServerErrors by inject<ObserveLocalServerErrors>()
    val nortadorServicesClient by inject<NortadorRestServicesClient>()

    get("/authcompleted") {
        val authError = call.parameters["error"]
        if (authError == null) {
            // A redirect with neither error nor code gets an empty 403, and the handler is never
            // told.
            val authCode = call.parameters["code"] ?: return@get call.respondText("", status = HttpStatusCode.Forbidden)
            handler.onAuthCodeReceived(authCode)
            call.respondRedirect(
                nortadorServicesClient.getPairingUri(config.environmentConfig.teacherPortalRedirectUrl)!!
            )
        } else {
            // Any error value sends the browser to the region error page, not the pairing page.
            localServerErrors.onError(authError)
            call.respondRedirect(
                config.environmentConfig.teacherPortalRegionErrorRedirectUrl
            )
        }
    }
    get("/logoutcompleted") {
        handler.onLoggedOut()
        call.respondRedirect(
            config.environmentConfig.teacherPortalLogoutRedirectUrl
        )
    }
}
