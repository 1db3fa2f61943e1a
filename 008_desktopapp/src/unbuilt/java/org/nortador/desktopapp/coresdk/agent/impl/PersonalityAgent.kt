/*
 * Handles the speak-time intent by decoding an optional geo_entity parameter, resolving a time
 * zone and speaking the date and time utterance for that zone. Without a place, the system default
 * zone is used; otherwise the place text is sent to the location/timezone REST endpoint. A thrown
 * lookup failure renders an error, a lookup that yields no zone renders a blocked message, and key
 * events are not supported.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.net.URLEncoder
import java.nio.charset.Charset
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.sharedui.res.Strings

class PersonalityAgent(
    private val getDateTimeUtterance: GetDateTimeUtterance,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
) : DesktopAppAgent {
    override val agentName: String = "personality"

    override var agentVersion: String = "1.0.0"

    /**
     * The set is empty, so no key events are routed here, and handleKeyEvent throws if it is
     * called anyway.
     */
    override val managedKeyCodes: Set<KeyCode>
        get() = setOf()

    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            SPEAK_TIME_INTENT -> {
                val speakTimeParams = intent.params?.let { Json.decodeFromJsonElement<SpeakTimeParams>(it) }
                // runCatching keeps a thrown failure apart from a successful null result; it also
                // catches the exception ZoneId.of throws for an unrecognised zone id.
                val timeZone = runCatching { getTimeZoneFromGeoLocation(speakTimeParams) }
                if (timeZone.exceptionOrNull() != null) {
                    intentContext.renderError(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR)
                }
                // This branch and the one above are mutually exclusive, so exactly one message is
                // produced.
                if (timeZone.isSuccess) speakTimeOrShowError(timeZone.getOrNull(), intentContext)
            }
            else ->
                super.handleIntent(intent, intentContext)
        }
    }

    private suspend fun speakTimeOrShowError(
        timeZone: TimeZone?,
        intentContext: IntentContext,
    ) = if (timeZone == null) {
        intentContext.renderBlocked(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR)
    } else {
        intentContext.speak(getDateTimeUtterance(timeZone))
    }

    // Without a location in the request, the local time zone is used.
    private suspend fun getTimeZoneFromGeoLocation(params: SpeakTimeParams?): TimeZone? {
        if (params == null || params.geoEntity == null) return TimeZone.getDefault()
        val timeZone = getTimeZone(params)
        // A null zone from the API stays null, which speakTimeOrShowError turns into a blocked
        // message.
        return timeZone?.let {
            TimeZone.getTimeZone(ZoneId.of(it))
        }
    }

    private suspend fun getTimeZone(params: SpeakTimeParams): String? {
        // The place is URL-encoded as UTF-8, so "New York" is sent as text=New+York.
        val urlResponse =
            nortadorRestServicesClient.makeGetRequest<TimeZoneApiResponse>(
                "location/timezone?text=${
                    URLEncoder.encode(
                        params.geoEntity,
                        Charsets.UTF_8,
                    )
                }",
            )
        return urlResponse.timeZone
    }

    @Serializable
    data class SpeakTimeParams(
        @SerialName("geo_entity")
        val geoEntity: String? = null,
    )

    @Serializable
    data class TimeZoneApiResponse(
        @SerialName("timezone")
        val timeZone: String?,
    )

    companion object {
        const val SPEAK_TIME_INTENT = "SPEAK_TIME"
    }
}
