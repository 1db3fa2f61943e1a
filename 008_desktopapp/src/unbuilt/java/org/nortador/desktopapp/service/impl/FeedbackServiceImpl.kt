/*
 * Sends a feedback sentiment with its event to a REST endpoint and returns the session id from the
 * reply. send wraps both values in FeedbackRequest and encodes it as JSON text. It posts that text
 * through a request builder taken from the shared client for the "feedback" path segment. The
 * response body is then read as a string and decoded into FeedbackResponse.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeedbackInput
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FeedbackType

class FeedbackServiceImpl(private val nortadorRestServicesClient: NortadorRestServicesClient) : FeedbackService {

	@Serializable
	data class FeedbackRequest(val sentiment: FeedbackType, val event: FeedbackInput)

	@Serializable
	data class FeedbackResponse(val sessionId: String)

	companion object {
		const val URL_SUBFOLDER = "feedback"
	}

	override suspend fun send(type: FeedbackType, input: FeedbackInput): String {
		val payLoad = FeedbackRequest(type, input)
		val jsonEncoded = Json.encodeToString(payLoad)
		val httpRequestBuilder = nortadorRestServicesClient.getRequestBuilder(URL_SUBFOLDER).apply {
			setBody(jsonEncoded)
			method = HttpMethod.Post
		}
		val result = HttpStatement(httpRequestBuilder, nortadorRestServicesClient.client).execute()
		// Decoding throws a serialization exception if the body is not JSON or lacks sessionId,
		// and also if it has unknown keys, since the default Json rejects them.
		val sessionResponse = result.body<String>().run {
			Json.decodeFromString<FeedbackResponse>(this)
		}
		return sessionResponse.sessionId
	}

}
