/*
 * Keeps the intent chain of each OPEN_BOOKMARK request so that a later bookmark disambiguation
 * reply can be shown on it. handleIntent caches the chain under its request ID and dispatches the
 * intent. handleDisambiguationRequest, which must come afterwards with the same ID, decodes the
 * reply and renders it as a blocked card.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import com.sksamuel.aedile.core.Cache
import com.sksamuel.aedile.core.cacheBuilder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KLogger
import mu.KotlinLogging
import org.nortador.agent.Intent
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.sharedui.res.Strings

class OpenBookmarkIntentHandler :
    MessageHandler,
    DisambiguationFromCEHandler {
    /**
     * The cache is bounded by size and write age, so a reply that arrives too late finds no entry
     * and is dropped.
     */
    private val intentChainCache: Cache<String, IntentChain> =
        cacheBuilder {
            maximumSize = intentChainCacheConfig.maximumSize
            expireAfterWrite = intentChainCacheConfig.expireAfterWrite
        }.build()

    private val logger: KLogger = KotlinLogging.logger {}

    override val intents: Set<String> =
        setOf(
            INTENT,
        )

    override val type: String = DISAMBIGUATION_TYPE

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        // The chain is stored before dispatch so that a reply to this request can find it.
        intentChainCache.put(intentChain.requestId, intentChain)
        intentChain.dispatchAction(
            intent.intent,
            intent.params,
        )
    }

    override suspend fun handleDisambiguationRequest(
        requestId: String,
        elements: JsonArray,
    ) {
        // A miss means handleIntent never ran for this ID or its entry was evicted, so the reply
        // is only logged.
        val intentChain =
            intentChainCache.getIfPresent(requestId) ?: run {
                logger.warn { "No intent chain found for request $requestId" }
                return
            }
        // Each array element must be an object with title and url strings, or decoding throws.
        val disambiguationItems: List<OpenBookmarkDisambiguationItem> = Json.decodeFromJsonElement(elements)
        intentChain.renderBlocked(
            Strings.OPEN_BOOKMARK_INTENT_HANDLER_RENDER_BLOCKED_TITLE,
        ) {
            openBookmarkDisambiguationBlock(
                disambiguationItems = disambiguationItems,
            )
        }
    }

    @Serializable
    data class OpenBookmarkDisambiguationItem(val title: String, val url: String)

    companion object {
        const val INTENT = "OPEN_BOOKMARK"

        const val DISAMBIGUATION_TYPE = "bookmarks"
    }
}
