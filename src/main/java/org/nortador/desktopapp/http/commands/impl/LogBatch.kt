package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.log.LogbackService
import org.slf4j.event.Level

/**
 * Writes the browser extension's log lines to the extension's own logger.
 */
class LogBatch(logbackService: LogbackService) : CommandHandler {
    private val logger = KotlinLogging.logger(logbackService.chromeExtensionLogger)
    private val json = Json { ignoreUnknownKeys = true }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) {
        json.decodeFromJsonElement(LogBatchParams.serializer(), e).logs.forEach {
            logger.atLevel(Level.valueOf(it.level.uppercase())).log(it.message)
        }
    }

    @Serializable
    data class LogEntry(val level: String, val message: String)

    @Serializable
    data class LogBatchParams(val logs: List<LogEntry>)

    companion object {
        const val NAME = "logBatch"
    }
}
