/*
 * Turns the three close intents into a single close-by-id action, a tab picker or a blocked
 * message, reading the tab list fresh from the browser context on every call. For a named close,
 * the search service gets the intent's key plus the whole tab list as JSON and answers with tab
 * ids. Those ids go either straight to the close builder or to the picker, whose choice closes
 * just one tab.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.coresdk.agent.buildCloseTabsByIdAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.desktopapp.service.SearchService

/**
 * Tab-closing intents ([INTENT_CLOSE_CURRENT_TAB], [INTENT_CLOSE_ALL_TABS],
 * [INTENT_CLOSE_NAMED_TAB]): closes the current tab / every tab / a tab
 * named by the intent's `key`. Tab lists come from the [BrowserContext];
 * for named tabs, [searchService] finds the matches, and several matches
 * are disambiguated via [disambiguateTabs].
 */
class CloseTabsIntentHandler(
    private val searchService: SearchService
) : MessageHandler {

    /**
     * Each name here has a branch in handleIntent. The when has no else, so a name added here
     * without a branch is accepted and silently does nothing.
     */
    override val intents: Set<String> = setOf(
        INTENT_CLOSE_ALL_TABS,
        INTENT_CLOSE_CURRENT_TAB,
        INTENT_CLOSE_NAMED_TAB,
    )

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        when (intent.intent) {
            INTENT_CLOSE_CURRENT_TAB -> {
                // With no active tab nothing is dispatched, and the not-found message is shown
                // instead.
                val tabId = browserContext.context.getActiveTab()?.tabId
                if (tabId != null) {
                    dispatchAction(intentChain as ActionDispatcher.Agent, buildCloseTabsByIdAction(listOf(tabId)))
                } else {
                    intentChain.renderBlocked(BLOCKED_TAB_NOT_FOUND)
                }
            }

            INTENT_CLOSE_ALL_TABS -> {
                // All ids go into one action. An empty list means there is nothing left to close,
                // so the all-closed message is shown.
                val allIds = browserContext.context.tabs.map { it.tabId }
                if (allIds.isNotEmpty()) {
                    dispatchAction(intentChain as ActionDispatcher.Agent, buildCloseTabsByIdAction(allIds))
                } else {
                    intentChain.renderBlocked(BLOCKED_TABS_CLOSED)
                }
            }

            INTENT_CLOSE_NAMED_TAB -> {
                val tabs = browserContext.context.tabs
                val matchingTabs = searchService.searchTab(
                    intent.requireString("key"),
                    Json.encodeToString(tabs),
                )

                if (matchingTabs.isNotEmpty()) {
                    // Example: if the search returns two ids, the picker titled "Which tab?" lists
                    // both, and choosing one closes only that tab.
                    if (matchingTabs.size == 1) {
                        dispatchAction(intentChain as ActionDispatcher.Agent, buildCloseTabsByIdAction(matchingTabs))
                    } else {
                        disambiguateTabs(
                            intentChain = intentChain,
                            title = BLOCKED_SELECT_TAB,
                            tabIds = matchingTabs,
                            tabs = tabs,
                            targetActionBuilder = { buildCloseTabsByIdAction(listOf(it.tabId)) },
                        )
                    }
                } else {
                    intentChain.renderBlocked(BLOCKED_TAB_NOT_FOUND)
                }
            }
        }
    }
}
