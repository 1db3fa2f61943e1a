/*
 * Reports the dongle's state from a DongleProvider as a pass or fail CheckResult with readable
 * detail lines. check takes one snapshot through provide(), and the outcome follows only the
 * connected flag. The MAC and version fields go through dashesIfNoValue before formatting and do
 * not affect success. configuration returns fixed status texts and two link helpers, and reads
 * nothing from the provider.
 */
package org.nortador.diagnostics.checkers

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.yesOrNo
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

class DongleChecker(private val dongleProvider: DongleProvider) : Checker {
    override suspend fun check(): CheckResult {
        // provide() is called once per check, so all four lines describe the same snapshot.
        val dongle = dongleProvider.provide()
        val connected = dongle.connected
        val macAddress = dashesIfNoValue(dongle.macAddress)
        val firmwareVersion = dashesIfNoValue(dongle.firmwareVersion)
        val hardwareVersion = dashesIfNoValue(dongle.hardwareVersion)
        // The first argument is only the connected flag. For example, connected false with a known
        // MAC still fails, and connected true with null versions still passes.
        return CheckResult(
            connected,
            listOf(
                "Dongle is connected: ${yesOrNo(connected)}",
                "Dongle MAC: $macAddress",
                "Dongle firmware version: $firmwareVersion",
                "Dongle hardware version: $hardwareVersion",
            )
        )
    }

    /**
     * No provider data is read here, so this can be called before check or without it.
     */
    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                success = "Dongle is connected",
                failure = "Dongle is not connected",
                processing = "Checking dongle connection"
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
