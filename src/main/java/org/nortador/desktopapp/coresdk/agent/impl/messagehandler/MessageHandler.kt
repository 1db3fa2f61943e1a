package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.Action
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.coresdk.agent.addAction
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction

/**
 * Handles, for the browser agent, the intents named in [intents].
 */
interface MessageHandler {
    val intents: Set<String>
    suspend fun handleIntent(intent: Intent, intentChain: IntentChain, browserContext: BrowserContext)
}

fun Set<MessageHandler>.findIntentHandler(intent: String): MessageHandler? = firstOrNull { intent in it.intents }

/**
 * Asks the user to pick one of the tabs with the given ids; the choice sends the action built for that tab.
 */
suspend fun IntentChain.disambiguateTabs(
    title: String,
    tabIds: List<Int>,
    tabs: List<BrowserTab>,
    buildAction: (BrowserTab) -> Action,
) {
    renderBlocked(title) {
        tabs.filter { it.tabId in tabIds }.forEach { addAction(it.title, buildAction(it)) }
    }
}

fun RecommendationsBuilder.disambiguationBlock(elements: List<OpenBookmarkIntentHandler.OpenBookmarkDisambiguationItem>) {
    elements.forEach { addAction(it.title, buildOpenUrlAction(it.url)) }
}
