/*
 * Turns an OPEN_URL or OPEN intent into an open-URL action on the intent chain. OPEN_URL resolves
 * its key through the search service, while OPEN takes the url parameter as given. An empty result
 * shows a site-not-found message instead.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

class OpenIntentHandler(
    private val searchService: SearchService,
) : MessageHandler {
    override val intents: Set<String> =
        setOf(
            "OPEN_URL",
            "OPEN",
        )

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        val urlToOpen =
            when (intent.intent) {
                "OPEN_URL" -> {
                    // Whatever the search service returns for the key is checked for null or blank
                    // below.
                    searchService.openUrl(intent.requireString("key"))
                }
                "OPEN" -> {
                    intent.requireString("url")
                }
                else -> return
            }

        // A null or blank URL ends the chain here with the not-found message, and no action is
        // dispatched.
        if (urlToOpen.isNullOrBlank()) {
            intentChain.renderBlocked(
                Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND,
            )
            return
        }

        (intentChain as ActionDispatcher.Agent).dispatchAction(
            buildOpenUrlAction(urlToOpen),
        )
    }
}
