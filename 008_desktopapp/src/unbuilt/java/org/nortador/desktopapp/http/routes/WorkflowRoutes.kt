/*
 * Relays a local POST /workflows call to the configured workflows URL, adding the stored access
 * token as a bearer header and the injected language tag, then returns the upstream body and
 * status to the caller.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.koin.core.qualifier.named
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.TokenDataDao

fun Route.workflowRoutes() {

    // These `by inject` delegates are lazy, so each dependency is resolved on first use inside a
    // request.
    val config by inject<StageConfig>()
    val tokenDataDao by inject<TokenDataDao>()
    val client: HttpClient by inject()
    val locale: String by inject(named("language_tag"))

    post("/workflows") {
        // The token is read on every request. If it is null, the request is answered with 401 and
        // the upstream is never called.
        tokenDataDao.get().accessToken?.let { accessToken ->

            val response: HttpResponse = client.post {
                url(config.environmentConfig.workflowsUrl)
                header("content-type", "application/json")
                header("authorization", "Bearer $accessToken")
                header("Accept-Language", locale)
            }

            // The upstream status is passed through unchanged, so an upstream 403 reaches the
            // caller as 403, but the content type is always JSON.
            call.respondText(response.body<String>(), ContentType.Application.Json, response.status)
        } ?: run {
            call.respond(HttpStatusCode.Unauthorized)
        }
    }
}
