/*
 * Reads one snapshot from an RCUProvider and treats the presence of a firmware version as proof
 * that the data was pulled. The hardware version is only reported and does not affect the outcome.
 * Both fields are shown through dashesIfNoValue. configuration returns fixed texts and two link
 * helpers, and uses no provider data.
 */
package org.nortador.diagnostics.checkers

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

class RCUChecker(private val rcuProvider: RCUProvider) : Checker {
    override suspend fun check(): CheckResult {
        // provide() is called once, so both version lines come from the same snapshot.
        val rcu = rcuProvider.provide()
        // Success is computed from the raw value before formatting, so placeholder text can never
        // count as pulled. For example, firmware null with hardware present fails, and firmware
        // present with hardware null passes.
        val pulled = rcu.firmwareVersion != null
        val firmwareVersion = dashesIfNoValue(rcu.firmwareVersion)
        val hardwareVersion = dashesIfNoValue(rcu.hardwareVersion)
        return CheckResult(
            pulled,
            listOf(
                "RCU firmware version: $firmwareVersion",
                "RCU hardware version: $hardwareVersion",
            )
        )
    }

    /**
     * The failure text points to pairing with the dongle, but check itself reads only the RCU
     * snapshot and never inspects the dongle.
     */
    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                success = "RCU data pulled successfully",
                failure = "Could not pull RCU data, it probably is not paired with the Dongle",
                processing = "Checking RCU data"
            ),
            helpers = listOf(
                Help(
                    type = "link",
                    content = buildJsonObject {
                        put("url", "https://help.vendor.example/articles/troubleshooting-guide")
                        put("title", "Troubleshooting guide for Nortador Origin")
                    }
                ),
                Help(
                    type = "link",
                    content = buildJsonObject {
                        put("url", "https://help.vendor.example/articles/quick-start-guide-for-teachers")
                        put("title", "Teacher guide for Nortador Origin")
                    }
                )
            )
        )
    }
}
