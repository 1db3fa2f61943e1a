/*
 * Starts an embedded Netty server on the host and port from StageConfig. All routing comes from
 * the websocketBrowserExtensionServer module, and the running engine is handed back to the caller.
 */
package org.nortador.desktopapp.http

import io.ktor.server.application.Application
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig

class HttpServer(private val config: StageConfig) {
    private val logger: KLogger = KotlinLogging.logger {  }

    fun start(): ApplicationEngine {
        logger.info {
            "Starting HttpServer: ${config.applicationConfig.serverHost}:${config.applicationConfig.serverPort}"
        }
        // With wait = false this returns at once instead of blocking the calling thread, so the
        // caller must keep the returned engine to stop it later.
        return embeddedServer(
            factory = Netty,
            port = config.applicationConfig.serverPort,
            host = config.applicationConfig.serverHost,
            module = Application::websocketBrowserExtensionServer
        ).start(wait = false)
    }

}
