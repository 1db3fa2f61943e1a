/*
 * Activates another tab, found either by name through the search service or by position relative
 * to the active tab. Name lookup sends the tab list as JSON and gets tab ids back, as the close
 * handler does. One id is activated directly, while several go to a picker. Missing both inputs
 * throws, while any target that cannot be resolved shows the not-found message.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.encodeToString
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

/**
 * `NAVIGATE_TAB`: switches to another tab. At least one of `text` (named
 * tab, matched by [searchService]; takes precedence) or `tab_direction`
 * (first / last / next / previous, resolved against the active tab) must be
 * present; several name matches are disambiguated via [disambiguateTabs].
 * Tab lists come from the [BrowserContext].
 */
class NavigateTabIntentHandler(
    private val searchService: SearchService
) : MessageHandler {

    override val intents: Set<String> = setOf(
        "NAVIGATE_TAB",
    )

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        val text = intent.getString("text")
        val direction = intent.getString("tab_direction")
        // Only the case with both fields absent is rejected, and the exception carries the raw
        // params.
        if (text == null && direction == null) {
            throw IllegalArgumentException("'text' and 'tab_direction' fields missing: ${intent.params}")
        }
        val tabs = browserContext.context.tabs

        when {
            // Text is checked first, so when both fields are present the direction is ignored.
            text != null -> {
                val matchingTabs = searchService.searchTab(text, Json.encodeToString(tabs))
                if (matchingTabs.isNotEmpty()) {
                    if (matchingTabs.size == 1) {
                        dispatchAction(intentChain as ActionDispatcher.Agent, buildActivateTabByIdAction(matchingTabs.first()))
                    } else {
                        disambiguateTabs(
                            intentChain = intentChain,
                            title = BLOCKED_SELECT_TAB,
                            tabIds = matchingTabs,
                            tabs = tabs,
                            targetActionBuilder = { buildActivateTabByIdAction(it.tabId) },
                        )
                    }
                } else {
                    intentChain.renderBlocked(BLOCKED_TAB_NOT_FOUND)
                }
            }

            direction != null -> {
                // indexOf gives -1 when there is no active tab or it is not in the list. Example:
                // with 3 tabs and the active one at index 2, "next" asks for index 3 and gets
                // null, so there is no wrap-around. With no active tab, "next" gives index 0, the
                // first tab, and "previous" gives null.
                val activeIndex = tabs.indexOf(browserContext.context.getActiveTab())
                // An unrecognized direction or an empty tab list leaves the target null, which
                // leads to the not-found message.
                val targetTab = when (direction) {
                    "first" -> tabs.firstOrNull()
                    "last" -> tabs.lastOrNull()
                    "next" -> tabs.getOrNull(activeIndex + 1)
                    "previous" -> tabs.getOrNull(activeIndex - 1)
                    else -> null
                }
                val tabId = targetTab?.tabId
                if (tabId != null) {
                    dispatchAction(intentChain as ActionDispatcher.Agent, buildActivateTabByIdAction(tabId))
                } else {
                    intentChain.renderBlocked(BLOCKED_TAB_NOT_FOUND)
                }
            }
        }
    }
}
