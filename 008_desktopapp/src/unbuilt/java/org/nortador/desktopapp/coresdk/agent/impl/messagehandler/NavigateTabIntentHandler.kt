/*
 * Activates one browser tab, chosen either by searching for a text key or by moving in a direction
 * through the tab list. When both "text" and "tab_direction" are present, "text" is used and the
 * direction is ignored. Search results are handled like the close handler's: a single hit is
 * activated directly, and several go through disambiguateTabs. If nothing resolves to a tab id, it
 * renders the "tab not found" blocked message.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildActivateTabByIdAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

internal class NavigateTabIntentHandler(
    private val searchService: SearchService
) : MessageHandler {

    override val intents: Set<String> = setOf("NAVIGATE_TAB")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        val key = intent.getString("text")
        val tabDirection = intent.getString("tab_direction")
        // Throws IllegalArgumentException when the intent carries neither field.
        require(key != null || tabDirection != null) { "'text' and 'tab_direction' fields missing: ${intent.params}" }

        val tabs = browserContext.context.tabs
        if (key != null) {
            val tabIds = searchService.searchTab(key, Json.encodeToString(tabs))
            if (tabIds.isNotEmpty()) {
                if (tabIds.size == 1) {
                    dispatchAction(
                        intentChain as ActionDispatcher.Agent,
                        buildActivateTabByIdAction(tabIds.first())
                    )
                } else {
                    // Several tabs match: let the user pick the one to activate
                    disambiguateTabs(
                        intentChain,
                        Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB,
                        tabIds,
                        tabs
                    ) { tabId -> buildActivateTabByIdAction(tabId) }
                }
            } else {
                intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
            }
        } else if (tabDirection != null) {
            // With tabs [A, B, C] and B active, "next" gives index 2, which is C, and "previous"
            // gives index 0, which is A. If C is active, "next" asks for index 3, and getOrNull
            // returns null. If no active tab is found, indexOf returns -1, so "next" yields the
            // first tab and "previous" yields null. Any other direction string also yields null.
            val tab = when (tabDirection) {
                "last" -> tabs.lastOrNull()
                "first" -> tabs.firstOrNull()
                "next" -> tabs.getOrNull(tabs.indexOf(getActiveTab(browserContext.context)) + 1)
                "previous" -> tabs.getOrNull(tabs.indexOf(getActiveTab(browserContext.context)) - 1)
                else -> null
            }
            val tabId = tab?.tabId
            if (tabId != null) {
                dispatchAction(
                    intentChain as ActionDispatcher.Agent,
                    buildActivateTabByIdAction(tabId)
                )
            } else {
                // Reached for an out-of-range step, an empty tab list or an unknown direction.
                intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
            }
        }
    }
}
