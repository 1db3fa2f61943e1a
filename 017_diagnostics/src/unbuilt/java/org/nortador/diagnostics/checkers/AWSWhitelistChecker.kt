/*
 * Probes a fixed set of AWS host and port pairs by opening a TCP socket to each and closing it at
 * once, and gathers one line per host into a CheckResult. check walks every pair in map order and
 * does not stop at the first failure. It reports success only if every connection opened.
 * configuration returns fixed status texts and a link helper, and shares no state with check.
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
 * Checker that verifies connection to AWS cloud URLs
 */
class AWSWhitelistChecker : Checker {

    /**
     * Keys are host names and values are ports. Every entry uses 443, but only a plain TCP connect
     * is made, with no TLS handshake.
     */
    private val awsDomains = mapOf(
        "logs.us-east-1.amazonaws.com" to 443,
        "cognito-identity.us-east-1.amazonaws.com" to 443,
        "sts.us-east-1.amazonaws.com" to 443,
        "cognito-idp.us-east-1.amazonaws.com" to 443,
        "cognito-idp.eu-west-1.amazonaws.com" to 443,
        "cognito-identity.eu-west-1.amazonaws.com" to 443,
    )

    override suspend fun check(): CheckResult {
        var success = true
        val messages = mutableListOf<String>()

        awsDomains.forEach { (domain, port) ->
            try {
                // The empty use block closes the socket right after it connects, so reaching the
                // next line means the host accepted the connection.
                Socket(domain, port).use { }
                messages.add("AWS domain $domain:$port is reachable")
            } catch (e: Exception) {
                messages.add("AWS domain $domain:$port is not reachable: ${e.message}")
                // One unreachable host fails the whole check, but the loop still tries the later
                // hosts so the messages cover every entry.
                success = false
            }
        }

        return CheckResult(success, messages)
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                success = "Your system has access to AWS URLs",
                failure = "Your system cannot access AWS URLs",
                processing = "Checking whether your system has access to AWS URLs"
            ),
            helpers = listOf(
                Help(
                    type = "link",
                    content = buildJsonObject {
                        put("url", "https://help.vendor.example/articles/network-allowlist")
                        put("title", "Help page on domains to whitelist")
                    }
                )
            )
        )
    }
}
