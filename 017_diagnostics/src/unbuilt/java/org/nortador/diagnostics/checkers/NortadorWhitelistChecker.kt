/*
 * Tests whether this machine can open TCP connections to the service's own hosts, and returns one
 * message per host with an overall pass or fail. check connects to each map entry and closes the
 * socket immediately. Exceptions are caught per host, so one failure is recorded and the loop
 * moves on. configuration is independent of check and only supplies display texts and a help link
 * for the UI.
 */
package org.nortador.diagnostics.checkers

import java.net.Socket
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

/**
 * Checker that verifies connection to Nortador cloud URLs
 */
class NortadorWhitelistChecker: Checker {

    private val nortadorDomains = mapOf(
        "rest-api.vendor.example" to 443,
        "workflows.vendor.example" to 443,
        "ws-api.vendor.example" to 443,
        "rest-api.vendor.example" to 443,
        "chat.vendor.example" to 443,
        "clogin.vendor.example" to 443,
        "tts.vendor.example" to 443,
    )

    override suspend fun check(): CheckResult {
        var success = true
        val messages = mutableListOf<String>()

        // Map iteration follows insertion order, so the messages list the hosts in the order they
        // are written above.
        nortadorDomains.forEach { (domain, port) ->
            try {
                Socket(domain, port).use { }
                // Unlike the failure text, this line omits the port, so it shows only the host
                // name.
                messages.add("Nortador domain $domain reachable")
            } catch (e: Exception) {
                // The exception message is appended as is; it may be null, which string
                // interpolation renders as the text null.
                messages.add("Nortador domain $domain not reachable: ${e.message}")
                // Success starts true and can only be turned false, so it stays true only when
                // every connection succeeded.
                success = false
            }
        }

        return CheckResult(success, messages)
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                success = "Your system has access to Nortador URLs",
                failure = "Your system cannot access Nortador URLs",
                processing = "Checking whether your system has access to Nortador URLs"
            ),
            helpers = listOf(
                Help(
                    type = "link",
                    content = buildJsonObject {
                        put(
                            "url",
                            "https://help.vendor.example/articles/network-allowlist"
                        )
                        put("title", "Help page on domains to whitelist")
                    }
                )
            )
        )
    }

}
