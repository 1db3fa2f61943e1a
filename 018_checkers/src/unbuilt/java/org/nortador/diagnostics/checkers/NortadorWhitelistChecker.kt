package org.nortador.diagnostics.checkers

import java.net.Socket
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

class NortadorWhitelistChecker : Checker {

    /**
     * A host repeated as a key is kept once, at its first position, with the last port given for
     * it.
     */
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
        var allDomainsReachable = true
        val messages = mutableListOf<String>()

        // Every host is tried even after a failure, so messages hold one line per host in map
        // order.
        nortadorDomains.forEach { (url, port) ->
            try {
                // A successful probe only means the TCP connection was accepted; nothing is sent
                // over it.
                Socket(url, port).use { }
                messages.add("Nortador domain $url reachable")
            } catch (e: Exception) {
                messages.add("Nortador domain $url not reachable: ${e.message}")
                // A single unreachable host fails the whole check.
                allDomainsReachable = false
            }
        }

        // Index 0 selects the only error message in configuration().
        return CheckResult(allDomainsReachable, 0, messages)
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            CheckerMessages(
                success = "Your system has access to Nortador URLs",
                error = listOf("Your system cannot access Nortador URLs"),
                description = "Checking whether your system has access to Nortador URLs"),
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
}
