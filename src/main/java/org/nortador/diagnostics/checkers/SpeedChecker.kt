/*
 * Times one GET request to a single URL and passes when the reply arrives in less than
 * slowThresholdMs. A fresh client is built with timeoutMs for each check and closed in finally on
 * every path. The result carries an index into the error list from configuration(): 0 for a slow
 * reply, 1 when the request throws.
 */
package org.nortador.diagnostics.checkers

import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.diagnostics.network.HttpClientBuilder

class SpeedChecker(
    private val slowThresholdMs: Long,
    private val timeoutMs: Long,
    private val httpClientBuilder: HttpClientBuilder,
    private val url: String = "https://web.rest-api.vendor.example/",
) : Checker {

    companion object {
        /**
         * These values are positions in the error list of configuration(), entry 0 the
         * slow-connection text and entry 1 the connection-failure text, so their order must stay
         * in step.
         */
        private const val ERROR_MESSAGE_SPEED = 0
        private const val ERROR_MESSAGE_CONNECTION = 1
    }

    override suspend fun check(): CheckResult {
        val client = httpClientBuilder.getClient(timeoutMs)

        return try {
            val httpResponse: HttpResponse = client.request(url) {
                method = HttpMethod.Get
            }
            // Both timestamps are in milliseconds, so the difference is the time from sending the
            // request to receiving the response.
            val requestTime = httpResponse.responseTime.timestamp - httpResponse.requestTime.timestamp
            // The comparison is strict: with a 1000 ms threshold, 999 ms passes and exactly 1000
            // ms fails.
            CheckResult(
                requestTime.toDuration(DurationUnit.MILLISECONDS) < slowThresholdMs.toDuration(DurationUnit.MILLISECONDS),
                listOf("Took ${requestTime.toDuration(DurationUnit.MILLISECONDS)} to respond"),
                ERROR_MESSAGE_SPEED
            )
        } catch (e: Exception) {
            // @Todo this looks like it doesn't differentiate between errors
            CheckResult(false, listOf("Could not connect to calculate speed: ${e.message}"), ERROR_MESSAGE_CONNECTION)
        } finally {
            // Runs after both the success and the catch path, so the client is closed whatever the
            // outcome.
            client.close()
        }
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            CheckerMessages(
                success = "Your internet connection is fine",
                error = listOf(
                    "Your internet connection is not fast enough to run Nortador. You need to contact your IT admin",
                    "Your internet connection is down or your system cannot access Nortador URLs"
                ),
                processing = "Checking the network speed matches requirements"),
            listOf(
                Help(
                    "link", buildJsonObject {
                        put("url", "https://www.speedtest.net/")
                        put("title", "Check your connection speed")
                    }
                ))
        )
    }
}
