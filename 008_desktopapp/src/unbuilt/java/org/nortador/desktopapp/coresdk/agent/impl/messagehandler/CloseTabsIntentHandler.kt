/*
 * Handles intents that close browser tabs. Each intent is matched to tab ids taken from the
 * browser context's tab list, and those ids become a close-by-id action dispatched through the
 * intent chain. When no tab qualifies, it renders a blocked message instead of dispatching. For a
 * named tab, the key and the JSON-encoded tab list go to the search service. A single hit closes
 * at once, while several hits go to disambiguateTabs so the user can choose. Every dispatch casts
 * intentChain to ActionDispatcher.Agent, so the chain passed in must implement it.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildCloseTabsByIdAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

internal class CloseTabsIntentHandler(
    private val searchService: SearchService,
) : MessageHandler {
    /**
     * Lists the intent names this handler answers to; each one has its own branch in handleIntent.
     */
    override val intents: Set<String> = setOf("CLOSE_ALL_TABS", "CLOSE_CURRENT_TAB", "CLOSE_NAMED_TAB")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        // An intent name not covered by a branch falls through the when with no action and no
        // message.
        when (intent.intent) {
            "CLOSE_ALL_TABS" -> {
                val tabs = browserContext.context.tabs
                val tabIds = tabs.map { it.tabId }
                // An empty tab list renders the "tabs closed" message rather than dispatching a
                // close action with no ids.
                if (tabIds.isNotEmpty()) {
                    dispatchAction(intentChain as ActionDispatcher.Agent, buildCloseTabsByIdAction(tabIds))
                } else {
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TABS_CLOSED)
                }
            }

            "CLOSE_CURRENT_TAB" -> {
                // The active tab, if one is found, is the only id placed in the close action.
                val tabId = getActiveTab(browserContext.context)?.tabId
                if (tabId != null) {
                    dispatchAction(intentChain as ActionDispatcher.Agent, buildCloseTabsByIdAction(listOf(tabId)))
                } else {
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                }
            }

            "CLOSE_NAMED_TAB" -> {
                val tabs = browserContext.context.tabs
                val key = intent.requireString("key")
                // The search receives the key plus the whole tab list as JSON and returns the
                // matching ids. For example, a key matching two tabs takes the disambiguation
                // branch, and only the one the user picks is closed.
                val tabIds = searchService.searchTab(key, Json.encodeToString(tabs))
                if (tabIds.isNotEmpty()) {
                    if (tabIds.size == 1) {
                        dispatchAction(intentChain as ActionDispatcher.Agent, buildCloseTabsByIdAction(tabIds))
                    } else {
                        // Several tabs match: let the user pick the one to close
                        disambiguateTabs(
                            intentChain,
                            Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB,
                            tabIds,
                            tabs
                        ) { tabId -> buildCloseTabsByIdAction(listOf(tabId)) }
                    }
                } else {
                    // Reached when the search finds no tab for the key.
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                }
            }
        }
    }
}
