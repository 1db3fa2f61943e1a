/*
 * Handles the open-bookmark intent in two phases: handleIntent caches the intent chain under its
 * request id and dispatches the intent, and handleDisambiguationRequest later uses that id to
 * fetch the chain and render a blocked choice with one open-URL action per candidate bookmark. The
 * cache links the two calls, so handleIntent must run first for a given id, and entries left
 * unread for 90 seconds are dropped.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import com.sksamuel.aedile.core.Cache
import com.sksamuel.aedile.core.cacheBuilder
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KotlinLogging
import org.nortador.agent.Intent
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.addAction
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.http.DisambiguationFromCEHandler

class OpenBookmarkIntentHandler : MessageHandler, DisambiguationFromCEHandler {
    companion object {
        const val INTENT = "OPEN_BOOKMARK"
        const val RENDER_BLOCKED_TITLE = "Which bookmark?"
        const val DISAMBIGUATION_TYPE = "bookmarks"
    }

    // Keeps intent chains by request id until the disambiguation request arrives
    private val intentChainCache: Cache<String, IntentChain> =
        cacheBuilder<String, IntentChain> { expireAfterAccess = 90.seconds }
            .build()

    private val logger = KotlinLogging.logger { }

    override val intents = setOf(
        INTENT
    )

    override val type = DISAMBIGUATION_TYPE

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        // Keyed by request id, so a repeated id replaces the earlier chain.
        intentChainCache.put(intentChain.requestId, intentChain)
        intentChain.dispatchAction(intent.intent, intent.params)
    }

    override suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray) {
        val chain = intentChainCache.getIfPresent(requestId)

        // A null chain means the id was never cached or sat unread past 90 seconds, so nothing is
        // rendered.
        if (chain == null) {
            logger.warn { "Disambiguation context evicted for open bookmark request. Id: $requestId" }
            return
        }

        // Each element must carry title and url strings, or decoding throws.
        val deserializedElements = Json.decodeFromJsonElement<List<OpenBookmarkDisambiguationItem>>(elements)

        chain.renderBlocked(RENDER_BLOCKED_TITLE) {
            deserializedElements.forEach { element ->
                addAction(element.title, buildOpenUrlAction(element.url))
            }
        }
    }

    @Serializable
    data class OpenBookmarkDisambiguationItem(val title: String, val url: String)
}
