/*
 * Exposes a local POST /workflows endpoint that relays the call to the configured workflows
 * service with the stored access token, then returns the upstream body and status to the caller.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.koin.ktor.ext.getKoin
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.TokenDataDao

fun Route.workflowRoutes() {
    // Each dependency is resolved from the Koin root scope on first use, not when the route is
    // registered.
    val config by lazy { getKoin().scopeRegistry.rootScope.get<StageConfig>() }
    val tokenDataDao by lazy { getKoin().scopeRegistry.rootScope.get<TokenDataDao>() }
    val client by lazy { getKoin().scopeRegistry.rootScope.get<HttpClient>() }
    val localizationService by lazy { getKoin().scopeRegistry.rootScope.get<LocalizationService>() }
    post("/workflows") {
        val accessToken = tokenDataDao.get().accessToken
        // With no stored token, the upstream call is skipped and the caller gets 401.
        if (accessToken == null) {
            call.respond(HttpStatusCode.Unauthorized)
            return@post
        }
        val response = client.request {
            method = HttpMethod.Post
            url(config.environmentConfig.workflowsUrl)
            header("content-type", "application/json")
            header("authorization", "Bearer $accessToken")
            // The upstream language is the localization flow's current value at the moment of each
            // request.
            header("Accept-Language", localizationService.localizationContextFlow.value.locale)
            method = HttpMethod.Post
        }
        // The upstream status passes through unchanged, so a 4xx or 5xx from the service reaches
        // the caller as it is, with its body sent as JSON text.
        call.respondText(response.body(), ContentType.Application.Json, response.status)
    }
}
