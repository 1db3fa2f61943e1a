/*
 * Maps a weather request to a page to open. The place and day are read from the intent and passed
 * to the search service, which returns a URL. A missing or blank URL ends in a blocked message;
 * any other URL is dispatched as an open action.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService

class WeatherIntentHandler(
    private val searchService: SearchService
) : MessageHandler {
    override val intents = setOf(INTENT_GIVE_WEATHER)

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext
    ) {

        // Both values are passed on as read, with no check here.
        val geoEntity = intent.getString("geo_entity")
        val day = intent.getString("day")
        val url = searchService.searchWeather(geoEntity, day)
        // The early return keeps a null or blank URL from reaching the dispatch below.
        if (url.isNullOrBlank()) {
            intentChain.renderBlocked(text = BLOCKED_WEATHER_URL_NOT_FOUND)
            return
        }

        // Unlike the open handlers, this action passes isSearch = true.
        intentChain.dispatchAction(
            action = buildOpenUrlAction(url = url, isSearch = true)
        )
    }
}
