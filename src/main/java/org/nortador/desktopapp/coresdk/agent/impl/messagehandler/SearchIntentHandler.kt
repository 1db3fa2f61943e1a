/*
 * Handles SEARCH_ON_SITE by opening the intent's "site" value as a URL. A missing or blank value
 * shows a blocked message from the shared Strings resource instead.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.sharedui.res.Strings

class SearchIntentHandler() : MessageHandler {
    override val intents = setOf("SEARCH_ON_SITE")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        // The site value is used as the URL directly, with no search service lookup.
        val url = intent.getString("site")
        if (!url.isNullOrBlank()) {
            // Only the URL is given, so any other parameters keep their defaults.
            intentChain.dispatchAction(action = buildOpenUrlAction(url))
        } else {
            intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
        }
    }
}
