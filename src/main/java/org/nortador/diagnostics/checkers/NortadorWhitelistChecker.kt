/*
 * Checks that each configured host answers an HTTP HEAD request, using one client with a
 * five-second timeout for all requests and closing it after the loop. Failures are caught per
 * host, so every host gets its own message and any single failure turns the result false.
 * configuration() gives the texts and help link shown for the outcome.
 */
package org.nortador.diagnostics.checkers

import io.ktor.client.request.head
import io.ktor.http.URLProtocol
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.diagnostics.network.HttpClientBuilder

class NortadorWhitelistChecker(
    private val httpClientBuilder: HttpClientBuilder,
    private val nortadorDomains: Map<String, Int> = mapOf(
        "rest-api.vendor.example" to 443,
        "workflows.vendor.example" to 443,
        "ws-api.vendor.example" to 443,
        "rest-api.vendor.example" to 443,
        "chat.vendor.example" to 443,
        "clogin.vendor.example" to 443,
        "tts.vendor.example" to 443,

    ),
) : Checker {

    override suspend fun check(): CheckResult {
        var allDomainsReachable = true
        val messages = mutableListOf<String>()
        // TIMEOUT_MS, 5000, is passed to the builder; an exception from a slow or unreachable host
        // is caught below like any other.
        val client = httpClientBuilder.getClient(TIMEOUT_MS)

        nortadorDomains.forEach { (url, port) ->
            try {
                // Any HTTP answer, whatever its status, means the host is reachable; port 443 is
                // asked over https, other ports over http.
                client.head("${if (port == URLProtocol.HTTPS.defaultPort) "https" else "http"}://$url:$port/")
                messages.add("Nortador domain $url reachable")
            } catch (e: Exception) {
                messages.add("Nortador domain $url not reachable: ${e.message}")
                allDomainsReachable = false
            }
        }
        client.close()

        // The third argument 0 points at the single error message in configuration().
        return CheckResult(allDomainsReachable, messages, 0)
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            CheckerMessages(
                success = "Your system has access to Nortador URLs",
                error = listOf("Your system cannot access Nortador URLs"),
                processing = "Checking whether your system has access to Nortador URLs"),
            listOf(
                Help(
                    "link", buildJsonObject {
                        put("url", "https://help.vendor.example/hc/en-gb/articles/network-allowlist")
                        put("title", "Help page on domains to whitelist")
                    }
                )
            )
        )
    }

    companion object {
        private const val TIMEOUT_MS = 5000L
    }
}
