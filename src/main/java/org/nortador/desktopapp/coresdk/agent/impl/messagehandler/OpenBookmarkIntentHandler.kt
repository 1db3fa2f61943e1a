/*
 * Opens a bookmark in two steps that share one cache keyed by request id. handleIntent first
 * stores the intent chain under its request id, then forwards the intent name and params to that
 * chain. A later disambiguation request with the same id looks the chain up again, decodes the
 * candidate bookmarks and renders them in a blocked view. handleIntent must therefore run first
 * for an id, and the follow-up must arrive before the cached entry expires, or only a warning is
 * logged.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import com.sksamuel.aedile.core.Cache
import com.sksamuel.aedile.core.cacheBuilder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import mu.KotlinLogging
import org.nortador.agent.Intent
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.sharedui.res.Strings

class OpenBookmarkIntentHandler : MessageHandler, DisambiguationFromCEHandler {

    companion object {
        const val INTENT = "OPEN_BOOKMARK"
        const val DISAMBIGUATION_TYPE = "bookmarks"
    }

    // Stores intent chain by request ID to dispatch user-selected bookmark actions
    private val intentChainCache: Cache<String, IntentChain> = cacheBuilder<String, IntentChain> {
        // Expiry counts from the last put or read, so an entry survives as long as each access
        // comes within 90 seconds of the previous one.
        expireAfterAccess = 90.toDuration(DurationUnit.SECONDS)
    }.build()

    private val logger = KotlinLogging.logger {}

    override val intents: Set<String> = setOf(INTENT)
    override val type: String = DISAMBIGUATION_TYPE

    override suspend fun handleIntent(intent: Intent, intentChain: IntentChain, browserContext: BrowserContext) {
        // Storing before dispatching means the chain is already cached when a disambiguation
        // request for this id comes back.
        intentChainCache.put(intentChain.requestId, intentChain)
        intentChain.dispatchAction(intent.intent, intent.params)
    }

    /**
     * Each element of the incoming JSON array must carry these two keys; the default Json decoder
     * throws on a missing field or on any extra key.
     */
    @Serializable
    data class OpenBookmarkDisambiguationItem(
        val title: String,
        val url: String
    )

    /**
     * Render disambiguation UI when Composition Engine provides multiple matching elements.
     * Retrieves cached IntentChain to dispatch the selected element's URL action.
     */
    override suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray) {
        val intentChain = intentChainCache.getIfPresent(requestId)
        /**
         * Null means the id was never cached or its entry has expired, so nothing is rendered.
         */
        if (intentChain != null) {
            val deserializedElements = Json.decodeFromJsonElement<MutableList<OpenBookmarkDisambiguationItem>>(elements)
            intentChain.renderBlocked(
                Strings.OPEN_BOOKMARK_INTENT_HANDLER_RENDER_BLOCKED_TITLE
            ) {
                disambiguationBlock(deserializedElements)
            }
        } else {
            logger.warn { "Disambiguation context evicted for open bookmark request. Id: $requestId" }
        }
    }
}
