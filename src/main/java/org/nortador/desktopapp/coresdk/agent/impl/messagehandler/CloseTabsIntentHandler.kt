/*
 * Handles the three tab-closing intents. It chooses tab ids from the browser context and
 * dispatches one close-by-id action through the intent chain, or renders a blocked message when
 * nothing matches. Named closes ask the search service to match a keyword against the serialized
 * cloud tabs, and when several tabs match, the user chooses one instead of all of them being
 * closed.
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
import org.nortador.sharedui.res.Strings

class CloseTabsIntentHandler(private val searchService: SearchService) : MessageHandler {
    /**
     * Only these intent names do anything in handleIntent; any other value falls through the when
     * without effect.
     */
    override val intents: Set<String> =
        setOf("CLOSE_ALL_TABS", "CLOSE_CURRENT_TAB", "CLOSE_NAMED_TAB")

    override suspend fun handleIntent(intent: Intent, intentChain: IntentChain, browserContext: BrowserContext) {

        when (intent.intent) {

            "CLOSE_CURRENT_TAB" -> {
                val activeTab = browserContext.context.getActiveTab()
                // When there is no active tab, the handler shows the not-found message instead of
                // dispatching anything.
                val tabId = activeTab?.tabId
                if (tabId != null) {
                    (intentChain as ActionDispatcher.Agent).dispatchAction(buildCloseTabsByIdAction(listOf(tabId)))
                } else {
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                }
            }
            "CLOSE_ALL_TABS" -> {
                // Every tab in the context is closed by a single action; an empty tab list is
                // reported with the tabs-closed blocked message.
                val tabIds = browserContext.context.tabs.map { it.tabId }
                if (tabIds.isNotEmpty()) {
                    (intentChain as ActionDispatcher.Agent).dispatchAction(buildCloseTabsByIdAction(tabIds))
                } else {
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TABS_CLOSED)
                }
            }
            "CLOSE_NAMED_TAB" -> {
                val tabs = browserContext.context.cloudTabs()
                val searchKeyword = intent.requireString("key")
                // The search takes the tabs as a JSON string and returns the matching ids; for
                // example, one hit closes that tab directly, while three hits go to
                // disambiguation.
                val tabIds = searchService.searchTab(searchKeyword, Json.encodeToString(tabs))
                if (tabIds.isNotEmpty()) {
                    if (tabIds.count() == 1) {
                        (intentChain as ActionDispatcher.Agent).dispatchAction(buildCloseTabsByIdAction(tabIds))
                    } else {
                        // The lambda builds a single-tab close action for whichever of the
                        // matching tabs the user picks.
                        intentChain.disambiguateTabs(
                            Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB,
                            tabIds,
                            tabs,
                        ) { tab: BrowserTab -> buildCloseTabsByIdAction(listOf(tab.tabId)) }
                    }
                } else {
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                }
            }
        }
    }
}
