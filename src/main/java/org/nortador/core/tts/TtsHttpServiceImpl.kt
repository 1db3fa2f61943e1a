/*
 * Performs the HTTP work behind the synthesize provider. It issues a GET to baseUrl plus
 * "/synthesize", appends each map entry as a request header, and returns the response body as
 * text. The default Ktor CIO client accepts deflate and gzip responses and logs requests with the
 * Authorization header sanitized. Any failure other than coroutine cancellation is logged and
 * reported as null.
 */
package org.nortador.core.tts

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.coroutines.cancellation.CancellationException
import org.slf4j.LoggerFactory

class TtsHttpServiceImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient = HttpClient(CIO) {
        /**
         * Advertises deflate and gzip with equal quality 1.0 and decompresses responses encoded
         * with either.
         */
        install(ContentEncoding) {
            deflate(1.0F)
            gzip(1.0F)
        }
        // Keep the bearer token out of the request logs
        install(Logging) {
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
    }
) : TtsHttpService {

    // Created once per service, and each get call issues a fresh request to the synthesize
    // endpoint.
    override val synthesizeEndpointProvider: SynthesizeEndpointProvider =
        object : SynthesizeEndpointProvider {
            override suspend fun get(headers: Map<String, String>): String? {
                return requestGet("synthesize", headers)
            }
        }

    private suspend fun requestGet(
        endpoint: String,
        headers: Map<String, String>
    ): String? {
        // Any thrown error other than cancellation is logged and turned into null. An error status doesn't throw, because
        // expectSuccess is left unset, so its body text is still returned.
        return runCatching {
            HttpStatement(
                HttpRequestBuilder().apply {
                    url("$baseUrl/$endpoint")
                    headers {
                        headers.forEach { (key, value) -> append(key, value) }
                    }
                    method = HttpMethod.Get
                },
                httpClient
            ).execute()
                .bodyAsText()
        }.onFailure { error ->
            if (error is CancellationException) throw error
            log.error("Request to endpoint $endpoint failed: ", error)
        }
            .getOrNull()
    }

    companion object {
        /**
         * Inside the companion, javaClass is the companion object's own class, so the logger is
         * named after TtsHttpServiceImpl's Companion.
         */
        private val log = LoggerFactory.getLogger(javaClass)
    }
}
