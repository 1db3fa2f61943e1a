/*
 * Checks raw TCP reachability of a fixed set of AWS endpoints by opening and at once closing a
 * socket to each host and port. Every attempt adds one message, and a failure makes the whole
 * result fail without stopping the remaining attempts; configuration() supplies the texts and help
 * link shown for the outcome.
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

class AWSWhitelistChecker : Checker {

    /**
     * Maps host to port; only a TCP connection is made, so no TLS or HTTP exchange takes place
     * even though every entry uses 443.
     */
    private val awsDomains = mapOf(
        "logs.us-east-1.amazonaws.com" to 443, // AWS
        "cognito-identity.us-east-1.amazonaws.com" to 443, // us
        "sts.us-east-1.amazonaws.com" to 443, // us
        "cognito-idp.us-east-1.amazonaws.com" to 443, // us
        "cognito-idp.eu-west-1.amazonaws.com" to 443, // eu
        "cognito-identity.eu-west-1.amazonaws.com" to 443, //eu

    )

    override suspend fun check(): CheckResult {
        var allDomainsReachable = true
        val messages = mutableListOf<String>()

        awsDomains.forEach { (url, port) ->
            try {
                // The empty use block closes the socket straight away, because a successful
                // connect is all the check needs; a refused or unresolved host throws into the
                // catch.
                Socket(url, port).use { }
                messages.add("AWS domain $url:$port is reachable")
            } catch (e: Exception) {
                messages.add("AWS domain $url:$port is not reachable: ${e.message}")
                allDomainsReachable = false
            }
        }

        // The third argument 0 is the position of the only entry in the error list of
        // configuration().
        return CheckResult(allDomainsReachable, messages, 0)
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            CheckerMessages(
                success = "Your system has access to AWS URLs",
                error = listOf("Your system cannot access AWS URLs"),
                processing = "Checking whether your system has access to AWS URLs"),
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
