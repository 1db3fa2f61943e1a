/*
 * Records transcription text and transition markers as entries of a "Classnotes" activity in the
 * user's active session, through the sessions REST API. send() finds the active session, creating
 * one and opening its page in the internal browser when none exists. It then patches the session's
 * existing Classnotes activity or posts a new one. saveTransition() never creates a session or an
 * activity, and does nothing when either is missing. Every activity payload holds a single
 * transcript stamped with the current UTC time.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.TranscriptionModeService
import java.time.Instant
import java.time.format.DateTimeFormatter

class TranscriptionModeServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val internalBrowserAgent: InternalBrowserAgent,
    private val stageConfig: StageConfig
) : TranscriptionModeService {
    private val logger = KotlinLogging.logger {}
    /**
     * Used only to encode request bodies; explicitNulls and encodeDefaults make every field appear
     * in the JSON even when it is null or left at its default.
     */
    private val jsonFormat = Json {
        explicitNulls = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    @Serializable
    data class GetActiveSessionResponse(val id: String)

    @Serializable
    data class CreateSessionResponse(val id: String)

    @Serializable
    data class CreateTranscriptionTaskRequest(val type: String, val content: CreateTranscriptionTaskContent)

    @Serializable
    data class CreateTranscriptionTaskContent(val transcripts: List<CreateTranscriptionTaskContentTranscript>)

    @Serializable
    data class CreateTranscriptionTaskContentTranscript(val text: String, val time: String)

    @Serializable
    data class CreateTranscriptionTaskResponse(val id: String)

    @Serializable
    data class ModifyTranscriptionTaskRequest(val content: CreateTranscriptionTaskContent)

    @Serializable
    data class ModifyTranscriptionTaskResponse(val id: String)

    /**
     * Only id and type are read from each entry of the session's activity list, and type is
     * compared with "Classnotes" to find the transcription activity.
     */
    @Serializable
    data class ActivityInSession(val id: String, val type: String)

    override suspend fun send(transcriptionText: String) {
        /**
         * With creation enabled, getActiveSessionId either returns an id or throws, because a 404
         * falls through to creating a session, so the !! cannot fail on null here.
         */
        val activeSessionId = getActiveSessionId(true)!!
        logger.info("Active session ID: $activeSessionId")

        // fetch the session activities
        val activitiesInSession =
            nortadorRestServicesClient.makeGetRequestRelaxed<List<ActivityInSession>>("$SESSIONS_API/$activeSessionId/activities")
        logger.debug("Activities in session: $activitiesInSession")

        // need to check if any of the existing session's content includes transcription activity
        val transcriptionActivityInSession = activitiesInSession.find { it.type == "Classnotes" }
        /**
         * The literal equals TRANSCRIPTION_MODE_ACTIVITY_NAME, so send and saveTransition pick the
         * same activity; find takes the first match, so any later Classnotes activities are never
         * touched.
         */
        if (transcriptionActivityInSession != null) {
            appendToExistingTranscriptionActivityInSession(
                transcriptionText,
                activeSessionId,
                transcriptionActivityInSession
            )
            logger.info { "Updated classnotes activity content with id ${transcriptionActivityInSession.id} including new transcription" }
        } else {
            // create the session activity transcription task
            val request = CreateTranscriptionTaskRequest(
                type = TRANSCRIPTION_MODE_ACTIVITY_NAME,
                content = getRequestContent(transcriptionText)
            )
            // Encoded to a string first so that the exact body can be logged and then passed to
            // the client as raw text.
            val requestText = jsonFormat.encodeToString(CreateTranscriptionTaskRequest.serializer(), request)
            logger.info("Creating transcription task with request body: $requestText")
            val response = nortadorRestServicesClient.makePostRequestRelaxed<CreateTranscriptionTaskResponse>(
                "$SESSIONS_API/$activeSessionId/activities",
                requestText
            )
            logger.info { "Transcription task created with id: ${response.id}" }
        }
    }

    override suspend fun saveTransition() {
        // Passing false means no session is created; a null id means there is no active session,
        // so the transition is silently skipped.
        val activeSessionId = getActiveSessionId(false) ?: return
        logger.info("Saving transition, active session ID: $activeSessionId")

        // Unlike send, a missing Classnotes activity ends the call here instead of creating one.
        val transcriptionActivityInSession =
            getTranscriptionActivityInSession(activeSessionId) ?: return
        // A transition is stored as an ordinary transcript whose text is the marker constant,
        // timestamped like spoken text.
        appendToExistingTranscriptionActivityInSession(
            TRANSCRIPTION_MODE_TRANSITION_INTERNAL_ID,
            activeSessionId,
            transcriptionActivityInSession
        )
    }

    /**
     * Sends a PATCH to sessions/{sessionId}/activities/{activityId} whose content holds one
     * transcript built from the given text; it is used by both send and saveTransition.
     */
    private suspend fun appendToExistingTranscriptionActivityInSession(
        content: String,
        activeSessionId: String,
        transcriptionActivityInSession: ActivityInSession
    ) {
        val updateTaskRequest = ModifyTranscriptionTaskRequest(
            content = getRequestContent(content)
        )
        val requestText = jsonFormat.encodeToString(ModifyTranscriptionTaskRequest.serializer(), updateTaskRequest)
        nortadorRestServicesClient.makePatchRequestRelaxed<ModifyTranscriptionTaskResponse>(
            "$SESSIONS_API/$activeSessionId/activities/${transcriptionActivityInSession.id}",
            requestText
        )
        logger.info { "Updated classnotes activity content with id ${transcriptionActivityInSession.id} including transition" }
    }

    private suspend fun getTranscriptionActivityInSession(activeSessionId: String): ActivityInSession? {
        val activitiesInSession =
            nortadorRestServicesClient.makeGetRequestRelaxed<List<ActivityInSession>>("$SESSIONS_API/$activeSessionId/activities")
        logger.debug("Activities in session: $activitiesInSession")
        return activitiesInSession.find { it.type == TRANSCRIPTION_MODE_ACTIVITY_NAME }
    }

    /**
     * Each call wraps exactly one transcript, e.g. "hello" becomes
     * {"transcripts":[{"text":"hello","time":<current instant>}]}.
     */
    private fun getRequestContent(transcriptionText: String) = CreateTranscriptionTaskContent(
        transcripts = listOf(
            CreateTranscriptionTaskContentTranscript(
                text = transcriptionText,
                time = getCurrentTimeFormattedUTC()
            )
        )
    )

    /**
     * ISO_INSTANT always formats in UTC with a trailing Z and prints fractional seconds only when
     * they are non-zero.
     */
    private fun getCurrentTimeFormattedUTC(): String {
        val now = Instant.now()
        val formatter = DateTimeFormatter.ISO_INSTANT
        val formatted = formatter.format(now)
        return formatted
    }

    /**
     * Returns the current active session id, or on a 404 either returns null or creates a session,
     * depending on the flag.
     */
    private suspend fun getActiveSessionId(createNewSessionIfNotActive: Boolean): String? {
        try {
            val activeSessionResponse =
                nortadorRestServicesClient.makeGetRequestRelaxed<GetActiveSessionResponse>(ACTIVE_SESSION_API)
            return activeSessionResponse.id
        } catch (e: Throwable) {
            // Only a 404 client error means "no active session"; any other failure, including
            // other HTTP errors and network errors, is rethrown to the caller.
            if (e is ClientRequestException && e.response.status == HttpStatusCode.NotFound) {
                if (createNewSessionIfNotActive) {
                    logger.debug(e) { "Active session not found, creating a new one" }
                } else {
                    return null
                }
            } else {
                throw e
            }
        }
        // Reached only after a 404 with creation enabled; the new session is created by posting an
        // empty body to the sessions endpoint.
        val sessionId = nortadorRestServicesClient.makePostRequestRelaxed<CreateSessionResponse>(
            SESSIONS_API,
            ""
        ).id

        // For example, with session id 42 this yields the teacher portal base URL followed by
        // "/tools/sessions/session/42".
        val teacherPortalSessionsUrl = stageConfig.environmentConfig.teacherPortalBaseUrl +
                sessionsTeacherPortalSubUrl +
                "/session/" +
                sessionId
        val action = buildOpenUrlAction(teacherPortalSessionsUrl)
        // The new session's page is opened in the internal browser before its id is returned to
        // send.
        internalBrowserAgent.handleInternalAction(action)
        return sessionId
    }

    companion object {
        const val sessionsTeacherPortalSubUrl = "/tools/sessions"
        // API
        const val SESSIONS_API = "sessions"
        /**
         * Resolves to "sessions/state/active", a path under the same sessions endpoint.
         */
        const val ACTIVE_SESSION_API = "$SESSIONS_API/state/active"

        // CONST values
        const val TRANSCRIPTION_MODE_ACTIVITY_NAME = "Classnotes"
        const val TRANSCRIPTION_MODE_TRANSITION_INTERNAL_ID = "TRANSCRIPTION_MODE_TRANSITION"
    }
}
