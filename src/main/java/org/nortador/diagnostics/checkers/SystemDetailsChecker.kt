package org.nortador.diagnostics.checkers

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

/**
 * Lists the system details for support. It fails only when the provider cannot give them.
 */
class SystemDetailsChecker(private val systemProvider: SystemProvider) : Checker {
    override suspend fun check(): CheckResult {
        val system = runCatching { systemProvider.provide() }
            .getOrElse { return CheckResult(false, listOf("Could not read system details: ${it.message}")) }
        return CheckResult(
            true,
            listOf(
                "App version: ${dashesIfNoValue(system.appVersion)}",
                "Environment: ${dashesIfNoValue(system.environment)}",
                "Operating system: ${dashesIfNoValue(system.operatingSystem)}",
                "Locale: ${dashesIfNoValue(system.locale)}",
                "Device id: ${dashesIfNoValue(system.deviceId)}",
            )
        )
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                success = "System details collected",
                failure = "Could not collect system details",
                processing = "Collecting system details"
            ),
            helpers = listOf(
                Help(
                    type = "link",
                    content = buildJsonObject {
                        put("url", "https://help.vendor.example/articles/troubleshooting-guide")
                        put("title", "Troubleshooting guide for Nortador Origin")
                    }
                )
            )
        )
    }
}
