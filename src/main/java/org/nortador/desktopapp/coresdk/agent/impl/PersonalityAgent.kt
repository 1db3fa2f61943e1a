/*
 * Lets the desktop assistant speak the current time, optionally for a named place, and switch the
 * interface language. For a time request, handleIntent decodes the optional place, resolves a time
 * zone through a REST lookup or the system default, then speakTimeOrShowError either speaks the
 * utterance or shows a blocked message. A language action decodes settings and hands the locale,
 * with the request id, to the localization service. Other intents and actions go to the parent
 * interface's handlers.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.net.URLEncoder
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.SettingsMetadata
import org.nortador.sharedui.res.Strings

class PersonalityAgent(
    private val getDateTimeUtterance: GetDateTimeUtterance,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val localizationService: LocalizationService
) : DesktopAppAgent {

    override val agentName: String = "personality"
    override var agentVersion: String = "1.1.0"
    /**
     * Tolerates extra JSON fields, but only the action params are decoded with it.
     */
    private val serializer = Json { ignoreUnknownKeys = true }

    override suspend fun handleIntent(
        intent: Intent,
        intentContext: IntentContext
    ) {
        val speakTimeIntent: String = SPEAK_TIME_INTENT
        when (intent.intent) {
            speakTimeIntent -> {
                // This decode runs outside runCatching, so malformed params propagate out of
                // handleIntent instead of showing the location error.
                val speakTimeParams = intent.params?.let { Json.decodeFromJsonElement<SpeakTimeParams>(it) }
                // Catches failures from the REST call and from ZoneId.of on an unknown zone id; an
                // error is rendered for these, while a null zone goes on to the blocked path.
                runCatching { getTimeZoneFromGeoLocation(speakTimeParams) }
                    .onFailure { intentContext.renderError(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR) }
                    .onSuccess { speakTimeOrShowError(it, intentContext) }
            }

            else -> super.handleIntent(intent, intentContext)
        }
    }

    override suspend fun handleAction(
        action: Action,
        actionContext: ActionContext
    ) {
        val actionName: String = SWITCH_LANGUAGE_ACTION
        when (action.action) {
            // Missing params make the elvis hand the action to the parent handler.
            actionName -> action.params?.let { params ->
                val locale = run {
                    val config: SettingsMetadata = serializer.decodeFromJsonElement(params)
                    // A tag such as "de-DE" becomes German in Germany.
                    Locale.forLanguageTag(config.locale)
                }
                localizationService.setLocale(locale, actionContext.requestId)
            } ?: super.handleAction(action, actionContext)
            else -> super.handleAction(action, actionContext)
        }
    }

    /**
     * No short-press keys are claimed, so handleKeyEvent is not expected to be called; it throws
     * if it is.
     */
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    override suspend fun handleKeyEvent(event: KeyEvent): Nothing = throw UnsupportedOperationException()

    private suspend fun speakTimeOrShowError(
        timeZone: TimeZone?,
        intentContext: IntentContext
    ) {
        // Null only arises when the lookup response has no timezone field.
        if (timeZone == null) {
            intentContext.renderBlocked(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR)
            return
        }
        val timeUtterance = getDateTimeUtterance(timeZone)
        intentContext.speak(timeUtterance)
    }

    // Without a requested place the system default time zone is used.
    private suspend fun getTimeZoneFromGeoLocation(speakTimeParams: SpeakTimeParams?): TimeZone? {
        // A place name triggers the remote lookup; a returned id such as "America/New_York" is
        // turned into a TimeZone.
        if (speakTimeParams?.geoEntity != null) {
            val timeZone = getTimeZone(speakTimeParams)?.let {
                TimeZone.getTimeZone(ZoneId.of(it))
            }
            return timeZone
        }
        return TimeZone.getDefault()
    }

    private suspend fun getTimeZone(speakTimeParams: SpeakTimeParams): String? {
        // The place name is form-encoded as UTF-8, e.g. "New York" becomes "New+York".
        val apiResponse = nortadorRestServicesClient.makeGetRequest<TimeZoneApiResponse>("location/timezone?text=" + URLEncoder.encode(speakTimeParams.geoEntity, Charsets.UTF_8))
        // Null when the service returns no zone for the text.
        return apiResponse.timeZone
    }

    @Serializable
    data class TimeZoneApiResponse(@SerialName("timezone") val timeZone: String?)

    @Serializable
    data class SpeakTimeParams(@SerialName("geo_entity") val geoEntity: String? = null)

    companion object {
        const val SPEAK_TIME_INTENT = "SPEAK_TIME"
        const val SWITCH_LANGUAGE_ACTION = "SWITCH_LANGUAGE"
    }
}
