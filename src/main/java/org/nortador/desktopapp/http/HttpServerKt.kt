@file:JvmName("HttpServerKt")

package org.nortador.desktopapp.http

import freemarker.cache.ClassTemplateLoader
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.freemarker.FreeMarker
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
import org.nortador.desktopapp.http.routes.diagnosticRoutes
import org.nortador.desktopapp.http.routes.healthRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCWebSocketRoutes
import org.nortador.desktopapp.http.routes.internalRoutes
import org.nortador.desktopapp.http.routes.pingRoute
import org.nortador.desktopapp.http.routes.webSocketRoutes
import org.nortador.desktopapp.http.routes.windowManagementRoutes
import org.nortador.desktopapp.http.routes.workflowRoutes
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

fun Application.websocketBrowserExtensionServer() {
    val config: StageConfig by inject()
    val deviceDataDao: DeviceDataDao by inject()
    val logbackService: LogbackService by inject()
    val browserWebSocketRateLimiter: BrowserWebSocketRateLimiter by inject()

    val appConfig = config.applicationConfig
    // Both config values are read as seconds, e.g. 30 gives a 30-second interval.
    val pingPeriodDuration = Duration.ofSeconds(appConfig.serverPingPeriod)
    val timeoutDuration = Duration.ofSeconds(appConfig.serverTimeout)

    install(WebSockets) {
        pingPeriod = pingPeriodDuration
        timeout = timeoutDuration
        maxFrameSize = Long.MAX_VALUE
        // Server-to-client frames are sent unmasked, as RFC 6455 requires of servers.
        masking = false
        contentConverter = KotlinxWebsocketSerializationConverter(Json)
    }

    install(FreeMarker) {
        templateLoader = ClassTemplateLoader(this::class.java, "/templates")
    }

    install(ContentNegotiation) {
        json(Json {
            // Null properties are left out when encoding, and missing nullable fields decode as
            // null.
            explicitNulls = false
        })
    }

    install(StatusPages) {
        // Failures on the root path are neither logged nor answered here, so Ktor's default error
        // handling applies to them.
        exception<Throwable> { call, cause ->
            if (call.request.path() != "/") {
                val logger = getLoggerForErrorInCall(call, logbackService)
                KotlinLogging.logger(logger).error("Error processing HTTP request ${call.request.path()}: ${cause.message}", cause)
                // Browser callback pages are redirected to the error page instead of getting an error body
                if (listOf("/authcompleted", "/logoutcompleted").contains(call.request.path())) {
                    call.respondRedirect(config.environmentConfig.teacherPortalErrorRedirectUrl)
                } else if (call.request.path() == "/workflows") {
                    // Failures on the workflow endpoint are always answered as 401, whatever the
                    // cause.
                    call.respond(HttpStatusCode.Unauthorized)
                } else {
                    call.respondText("Error processing request", status = HttpStatusCode.InternalServerError)
                }
            }

        }
    }

    install(CORS) {
        config.environmentConfig.serverAllowedHosts.let {
            // A single "*" entry opens CORS to every origin and the other listed hosts are then
            // ignored.
            if (it.contains("*")) {
                anyHost()
            } else {
                it.forEach { host -> allowHost(host) }
            }
        }
        allowHeader(HttpHeaders.ContentType)
        allowHeader(HttpHeaders.Origin)
    }

    install(CallLogging) {
        disableDefaultColors()
        mdc(deviceIdMDCKey) {
            // Evaluated for each logged call, so the device data is read once per request.
            deviceDataDao.get().deviceId
        }
    }

    install(RateLimit) {
        register {
            // Every call in the rate-limited block shares this one limiter instance, whatever the
            // call or key.
            rateLimiter { _, _ -> browserWebSocketRateLimiter }
        }
    }

    routing {
        pingRoute()
        authRoutes()
        healthRoutes()
        diagnosticRoutes()
        internalRoutes()
        workflowRoutes()
        windowManagementRoutes()
        interInstanceIPCRoutes()
        interInstanceIPCWebSocketRoutes()
        // Only the browser WebSocket routes are throttled; all routes above stay unlimited.
        rateLimit {
            webSocketRoutes()
        }
    }
}

/**
 * Auth callback failures go to the crash logger; every other path logs under the HttpServer class
 * name.
 */
fun getLoggerForErrorInCall(call: ApplicationCall, logbackService: LogbackService): String =
    if ("/authcompleted" == call.request.path()) {
        logbackService.crashLogger
    } else {
        HttpServer::class.qualifiedName!!
    }
