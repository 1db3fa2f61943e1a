/*
 * Handles the "GIVE_WEATHER" intent. It asks the search service for a weather URL built from the
 * intent's "geo_entity" and "day" strings. If a URL comes back, it dispatches an action to open
 * it; otherwise it renders a blocked message on the intent chain.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

class WeatherIntentHandler(private val searchService: SearchService) : MessageHandler {
    /**
     * This is the only intent name this handler claims.
     */
    override val intents = setOf("GIVE_WEATHER")
    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        val url = searchService.searchWeather(intent.getString("geo_entity"), intent.getString("day"))
        // A null or blank result ends handling with the blocked message, so no open action is ever
        // dispatched for an empty URL.
        if (url.isNullOrBlank()) {
            intentChain.renderBlocked(Strings.WEATHER_INTENT_HANDLER_BLOCKED_WEATHER_URL_NOT_FOUND)
            return
        }
        // The chain is cast to ActionDispatcher.Agent here, so a chain of any other type throws
        // ClassCastException.
        dispatchAction(intentChain as ActionDispatcher.Agent, buildOpenUrlAction(url, true))
    }
}
