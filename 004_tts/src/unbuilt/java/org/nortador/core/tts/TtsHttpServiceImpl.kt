/*
 * Sends GET requests to the synthesize and voices paths under the configured base url, using one
 * Ktor CIO client that the whole instance shares. Each endpoint provider is a fixed object that
 * passes its path name and header map to requestGet. requestGet builds the url, copies the map
 * into headers and returns the body text.
 */
package org.nortador.core.tts

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlin.coroutines.cancellation.CancellationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TtsHttpServiceImpl(private val ttsUrl: TtsUrl) : TtsHttpService {
  private val httpClient = HttpClient(CIO) {}

  override fun getSynthesizeEndpointProvider(): SynthesizeEndpointProvider {
    return synthesizeEndpointProvider
  }

  override fun getVoicesEndpointProvider(): VoiceEndpointProvider {
    return voicesEndpointProvider
  }

  private val synthesizeEndpointProvider: SynthesizeEndpointProvider = object : SynthesizeEndpointProvider {
    override suspend fun get(headers: Map<String, String>): String? {
      return requestGet("synthesize", headers)
    }
  }

  private val voicesEndpointProvider: VoiceEndpointProvider = object : VoiceEndpointProvider {
    override suspend fun get(headers: Map<String, String>): String? {
      return requestGet("voices", headers)
    }
  }

  // Returns the response body, or null if the request failed.
  private suspend fun requestGet(endpoint: String, headers: Map<String, String>): String? {
    return try {
      val httpResponse = httpClient.prepareRequest {
        // Joins the base url and the path with one slash, giving for example the base url plus
        // "/voices". There is no query string, so all the data travels in headers.
        url("${ttsUrl.url}/$endpoint")
        headers {
          for ((key, value) in headers) {
            append(key, value)
          }
        }
        method = HttpMethod.Get
      }.execute()

      // With the client's default settings a non-2xx status does not throw, so an error body is
      // also returned as text.
      httpResponse.bodyAsText()
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      log.error("Request to endpoint $endpoint failed: ", t)
      null
    }
  }

  companion object {
    private val log: Logger = LoggerFactory.getLogger(this::class.java)
  }

}
