/*
 * Turns an open request into a browser action that opens a URL, or into a blocked message when no
 * URL is available. OPEN_URL first resolves a key through the search service, while OPEN reads the
 * URL straight from the intent. Both branches end in the same step.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService

class OpenIntentHandler(
    private val searchService: SearchService
) : MessageHandler {
    /**
     * The handler claims both intent names, and the when below has a branch for each.
     */
    override val intents = setOf(INTENT_OPEN_URL, INTENT_OPEN)

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        when (intent.intent) {
            INTENT_OPEN_URL -> {
                val key: String = intent.requireString(key = "key")
                // The key is resolved by the search service; a null or blank result shows the
                // blocked message instead.
                val url: String? = searchService.openUrl(key = key)
                if (!url.isNullOrBlank()) {
                    intentChain.dispatchAction(action = buildOpenUrlAction(url = url))
                } else {
                    intentChain.renderBlocked(text = BLOCKED_SITE_NOT_FOUND)
                }
            }

            INTENT_OPEN -> {
                // No lookup here: the intent's own value is opened as given.
                val url: String? = intent.requireString(key = "url")
                if (!url.isNullOrBlank()) {
                    intentChain.dispatchAction(action = buildOpenUrlAction(url = url))
                } else {
                    intentChain.renderBlocked(text = BLOCKED_SITE_NOT_FOUND)
                }
            }
        }
    }
}
