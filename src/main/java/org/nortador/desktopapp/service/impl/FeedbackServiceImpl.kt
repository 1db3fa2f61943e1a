/*
 * Sends a feedback sentiment with its event to the REST backend and returns the session id it
 * answers with. The pair is serialized to JSON text here, set as the body of a builder the client
 * prepares from the subfolder constant, and posted through the shared client. The reply text is
 * then decoded into a typed response.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeedbackInput
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FeedbackType

class FeedbackServiceImpl(private val nortadorRestServicesClient: NortadorRestServicesClient) : FeedbackService {

    companion object {
        const val URL_SUBFOLDER = "feedback"
    }

    @Serializable
    data class FeedbackRequest(val sentiment: FeedbackType, val event: FeedbackInput)
    @Serializable
    data class FeedbackResponse(val sessionId : String)

    override suspend fun send(type: FeedbackType, input: FeedbackInput) : String {
        val feedback = FeedbackRequest(type, input)
        val data = Json.encodeToString(feedback)

        val httpRequestBuilder = nortadorRestServicesClient.getRequestBuilder(URL_SUBFOLDER)
        httpRequestBuilder.setBody(data)

        val response = nortadorRestServicesClient.client.post(httpRequestBuilder)

        /**
         * The body is read as plain text and decoded here, so a reply lacking sessionId makes
         * decoding throw instead of returning a value.
         */
        return Json.decodeFromString<FeedbackResponse>(response.body<String>()).sessionId
    }
}
