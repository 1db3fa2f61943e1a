package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.action.processWithCallback
import org.nortador.desktopapp.service.KeyboardService

/**
 * Presses the key codes (java.awt.event.KeyEvent VK_ codes) together, as a keyboard shortcut.
 */
class KeyCombo(private val keyboardService: KeyboardService, private val browserSender: BrowserSender) : CommandHandler {
    private val logger = KotlinLogging.logger {}
    private val json = Json { ignoreUnknownKeys = true }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) {
        val params = json.decodeFromJsonElement(KeyComboParams.serializer(), e)
        processWithCallback(params.requestId, browserSender, json, logger) {
            keyboardService.processCodes(params.keys)
        }
    }

    @Serializable
    data class KeyComboParams(val keys: List<Int>, val requestId: String? = null)

    companion object {
        const val NAME = "keyCombo"
    }
}
