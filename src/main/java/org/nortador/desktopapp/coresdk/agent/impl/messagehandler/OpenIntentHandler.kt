/*
 * Opens a web page for two intent names by building an open-URL action and dispatching it on the
 * chain. If no usable URL results, it renders a blocked "site not found" message instead. OPEN_URL
 * can fall back to resolving a site key through the search service, while OPEN takes only the url
 * param.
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

class OpenIntentHandler(
    private val searchService: SearchService
) : MessageHandler {

    override val intents: Set<String> = setOf("OPEN_URL", "OPEN")

    /**
     * - Resolves site keys to URLs via [SearchService.openUrl] when no URL is given
     * - Browses to the target URL, or renders a blocked message when none is found
     * - Routes through [buildOpenUrlAction] + [dispatchAction]
     */
    override suspend fun handleIntent(intent: Intent, intentChain: IntentChain, browserContext: BrowserContext) {
        // Any other intent name matches neither branch and does nothing.
        when (intent.intent) {
            "OPEN_URL" -> {
                // A url param that is present wins, even if blank. Only when getString gives null
                // is the "key" param resolved through searchService.openUrl.
                val targetUrl = intent.getString("url") ?: searchService.openUrl(intent.requireString("key"))
                // This catches both a blank url param and a lookup that found no site.
                if (targetUrl.isNullOrBlank()) {
                    intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
                } else {
                    (intentChain as ActionDispatcher.Agent).dispatchAction(buildOpenUrlAction(targetUrl))
                }
            }

            "OPEN" -> {
                // OPEN has no key fallback, so the url param itself is required.
                val targetUrl = intent.requireString("url")
                if (targetUrl.isNullOrBlank()) {
                    intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
                } else {
                    (intentChain as ActionDispatcher.Agent).dispatchAction(buildOpenUrlAction(targetUrl))
                }
            }
        }
    }
}
