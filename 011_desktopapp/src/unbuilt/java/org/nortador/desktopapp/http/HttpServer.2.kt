/*
 * Sets up the Ktor application that serves the browser-extension WebSocket alongside the app's
 * HTTP route groups, pulling config, device data, logging and a rate limiter from Koin. Plugins
 * are installed before routing so every route sees them: WebSockets with ping and timeout from the
 * stage config, JSON content negotiation, a catch-all error handler, CORS from configured hosts,
 * call logging tagged with the device id, and rate limiting. Only webSocketRoutes sit inside the
 * rateLimit block, so the other route groups are not throttled. The error handler asks
 * getLoggerForErrorInCall which logger name to write to, based on the request path.
 */
package org.nortador.desktopapp.http

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.callloging.CallLogging
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.ratelimit.RateLimit
import io.ktor.server.plugins.ratelimit.rateLimit
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import java.time.Duration
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.routes.authRoutes
import org.nortador.desktopapp.http.routes.healthRoutes
import org.nortador.desktopapp.http.routes.internalRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCWebSocketRoutes
import org.nortador.desktopapp.http.routes.pingRoute
import org.nortador.desktopapp.http.routes.webSocketRoutes
import org.nortador.desktopapp.http.routes.windowManagementRoutes
import org.nortador.desktopapp.http.routes.workflowRoutes
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

fun Application.websocketBrowserExtensionServer() {
    val config by inject<StageConfig>()
    val deviceDataDao by inject<DeviceDataDao>()
    val logbackService by inject<LogbackService>()
    val browserWebSocketRateLimiter by inject<BrowserWebSocketRateLimiter>()

    val appConfig = config.applicationConfig
    // Both settings are read as whole seconds, so a value of 15 gives a 15-second ping interval.
    val pingPeriodDuration = Duration.ofSeconds(appConfig.serverPingPeriod)
    val timeoutDuration = Duration.ofSeconds(appConfig.serverTimeout)

    install(WebSockets) {
        pingPeriod = pingPeriodDuration
        timeout = timeoutDuration
        maxFrameSize = Long.MAX_VALUE // Disabled (max 2^63-1)
        masking = false // Disable WebSocket masking

        contentConverter = KotlinxWebsocketSerializationConverter(Json)
    }

    install(ContentNegotiation) {
        json(
            Json {
                explicitNulls = false
            }
        )
    }

    install(StatusPages) {
        exception<Throwable> { call, cause ->
            if (call.request.path() != "/") {
                KotlinLogging.logger(getLoggerForErrorInCall(call, logbackService))
                    .error("Error processing HTTP request ${call.request.path()}: ${cause.message}", cause)
                val path = call.request.path()
                when {
                    // These two paths answer with a redirect to the configured teacher portal
                    // error URL instead of a status and body.
                    path in listOf("/authcompleted", "/logoutcompleted") ->
                        call.respondRedirect(
                            config.environmentConfig.teacherPortalErrorRedirectUrl
                        )
                    // Any exception on this path, whatever its cause, is reported to the client as
                    // 401.
                    path == "/workflows" -> {
                        call.respond(HttpStatusCode.Unauthorized)
                    }
                    else -> call.respondText(
                        text = "Error processing request",
                        status = HttpStatusCode.InternalServerError
                    )
                }
            }
        }
    }

    install(CORS) {
        val configuredHosts = config.environmentConfig.serverAllowedHosts
        when {
            // A single "*" entry anywhere in the list allows every host, and the other entries are
            // then ignored.
            configuredHosts.contains("*") -> anyHost()
            else -> configuredHosts.forEach { allowHost(it) }
        }

        // Only these two headers are added to the allowed set, so a request with any other custom
        // header is rejected by CORS.
        allowHeader(HttpHeaders.ContentType)
        allowHeader(HttpHeaders.Origin)
    }

    install(CallLogging) {
        disableDefaultColors()
        // This lambda runs for every logged call, so each one performs a device-data lookup.
        mdc(deviceIdMDCKey) {
            deviceDataDao.get().deviceId
        }
    }

    install(RateLimit) {
        register {
            // Registered without a name, so it becomes the default limiter; the provider ignores
            // call and key and returns the same injected instance every time.
            rateLimiter { _, _ -> browserWebSocketRateLimiter }
        }
    }

    routing {
        pingRoute()
        authRoutes()
        healthRoutes()
        internalRoutes()
        workflowRoutes()
        windowManagementRoutes()
        interInstanceIPCRoutes()
        interInstanceIPCWebSocketRoutes()
        // No name is given, so this block uses the default limiter registered above.
        rateLimit {
            webSocketRoutes()
        }
    }
}

/**
 * Errors on "/authcompleted" go to the LogbackService crash logger; every other path logs under
 * the HttpServer class name.
 */
fun getLoggerForErrorInCall(call: ApplicationCall, logbackService: LogbackService): String =
    when (call.request.path()) {
        "/authcompleted" -> logbackService.crashLogger
        else -> HttpServer::class.qualifiedName!!
    }
