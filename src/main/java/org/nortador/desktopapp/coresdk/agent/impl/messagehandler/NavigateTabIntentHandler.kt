/*
 * Activates a browser tab chosen either by a free-text query or by a named direction. With a
 * query, the cloud tabs are serialized to JSON and the search service returns matching tab ids:
 * one match is activated, several go to the user to choose, and none renders a blocked message.
 * Without a query, the first, last, next or previous tab is picked from the context's tab list. A
 * resolved id is dispatched as an activate-tab action, and an unresolved one renders the not-found
 * message.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.coresdk.agent.buildActivateTabByIdAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

class NavigateTabIntentHandler(
    private val searchService: SearchService
) : MessageHandler {

    override val intents = setOf("NAVIGATE_TAB")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        val query = intent.getString("text")
        val direction = intent.getString("tab_direction")

        // At least one field must be present, or require throws IllegalArgumentException.
        require(query != null || direction != null) { "'text' and 'tab_direction' fields missing: ${intent.params}" }

        val tabs = browserContext.context.tabs
        val tabId = when {
            // When both fields are present, the query wins and the direction is ignored.
            query != null -> {
                val cloudTabs = browserContext.context.cloudTabs()
                // Matching runs on the cloud tabs, while disambiguation below is given the
                // context's tab list.
                val tabIds = searchService.searchTab(
                    query,
                    Json.encodeToString(
                        ListSerializer(BrowserTab.serializer()),
                        cloudTabs
                    )
                )
                when {
                    tabIds.isEmpty() -> {
                        intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                        return
                    }

                    tabIds.size == 1 -> {
                        tabIds.first()
                    }

                    else -> {
                        // Several matches: let the user pick which tab to activate
                        intentChain.disambiguateTabs(
                            Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB,
                            tabIds,
                            tabs
                        ) { tab ->
                            buildActivateTabByIdAction(tab.tabId)
                        }
                        return
                    }
                }
            }

            // If the active tab is not in the list, indexOf gives -1, so "next" yields index 0 and
            // "previous" yields null. With three tabs and index 2 active, "next" asks for index 3
            // and gets null. Unknown directions also give null.
            direction != null -> {
                // "next" and "previous" are relative to the currently active tab
                val targetTab = when (direction) {
                    "last" -> tabs.lastOrNull()
                    "first" -> tabs.firstOrNull()
                    "next" -> tabs.getOrNull(tabs.indexOf(browserContext.context.getActiveTab()) + 1)
                    "previous" -> tabs.getOrNull(tabs.indexOf(browserContext.context.getActiveTab()) - 1)
                    else -> null
                }
                // A null id here falls through to the not-found message below.
                targetTab?.tabId
            }

            else -> {
                // The require above means one of the two fields is set, so this branch is not
                // reached.
                return
            }
        }

        when {
            // Dispatch relies on the intent chain also being an ActionDispatcher.Agent.
            tabId != null -> {
                (intentChain as ActionDispatcher.Agent).dispatchAction(buildActivateTabByIdAction(tabId))
            }

            else -> {
                intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
            }
        }
    }
}
