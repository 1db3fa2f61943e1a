package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildScrollTabAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.sharedui.res.Strings

/**
 * Scrolls the active tab in the direction the intent names.
 */
class ScrollIntentHandler : MessageHandler {
    override val intents: Set<String> = setOf("SCROLL")

    override suspend fun handleIntent(intent: Intent, intentChain: IntentChain, browserContext: BrowserContext) {
        val direction = intent.requireString("scroll_direction")
        val tabId = browserContext.context.getActiveTab()?.tabId
        if (tabId != null) {
            (intentChain as ActionDispatcher.Agent).dispatchAction(buildScrollTabAction(tabId, direction))
        } else {
            intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
        }
    }
}
