/*
 * Resolves a weather page from the intent's "geo_entity" and "day" values through the search
 * service, then either opens it or shows a blocked notice. Either value may be absent, in which
 * case null is passed on to the search.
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

class WeatherIntentHandler(
    private val searchService: SearchService,
) : MessageHandler {
    override val intents: Set<String> = setOf("GIVE_WEATHER")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {
        val weatherUrl = searchService.searchWeather(intent.getString("geo_entity"), intent.getString("day"))

        if (weatherUrl.isNullOrBlank()) {
            // A null or blank URL from the search ends here with the weather-not-found message.
            intentChain.renderBlocked(Strings.WEATHER_INTENT_HANDLER_BLOCKED_WEATHER_URL_NOT_FOUND)
        } else {
            (intentChain as ActionDispatcher.Agent).dispatchAction(buildOpenUrlAction(weatherUrl, true))
        }
    }
}
