/*
 * Turns "OPEN_URL" and "OPEN" intents into an open-URL action, or a blocked notice when no address
 * can be found. An "OPEN_URL" intent may carry the address directly or only a lookup "key" that
 * the search service resolves. "OPEN" must carry the "url" itself.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

/**
 * The intentChain must also be an ActionDispatcher.Agent, or the casts in both branches throw.
 */
class OpenIntentHandler(
    private val searchService: SearchService
) : MessageHandler {
    override val intents = setOf("OPEN_URL", "OPEN")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        when (intent.intent) {
            "OPEN_URL" -> {
                // The key lookup runs only when "url" is absent, not when it is empty: with url =
                // "" the elvis keeps "", no search happens, and the blank check below blocks.
                val url = intent.getString("url") ?: searchService.openUrl(intent.requireString("key"))
                if (url.isNullOrBlank()) {
                    // A null or blank result from the search service ends here with a user-visible
                    // message instead of an action.
                    intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
                } else {
                    (intentChain as ActionDispatcher.Agent).dispatchAction(buildOpenUrlAction(url))
                }
            }
            "OPEN" -> {
                // Unlike "OPEN_URL", there is no key fallback here, so a blank "url" always goes
                // to the blocked message.
                val url = intent.requireString("url")
                if (url.isNullOrBlank()) {
                    intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
                } else {
                    (intentChain as ActionDispatcher.Agent).dispatchAction(buildOpenUrlAction(url))
                }
            }
        }
    }
}
