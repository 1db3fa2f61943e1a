package org.nortador.desktopapp.dataplatform

import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.dataplatform.EventBuilder
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * The status the app reports (dongle, permissions, login, connections, updates) as analytics
 * events, one event per call.
 */
class StatusDiagnosticEventsImpl(
    private val analyticsLogger: AnalyticsLogger,
) : StatusDiagnosticEvents {
    private fun log(eventType: String, vararg fields: Pair<String, Any>) = analyticsLogger.logEvent(eventType, *fields)

    override fun dongleAttached(isAttached: Boolean) = log("DongleAttached", "attached" to isAttached)

    override fun accessKeyEvents(enabled: Boolean) = log("AccessKeyEvents", "enabled" to enabled)

    override fun accessMic(enabled: Boolean) = log("AccessMic", "enabled" to enabled)

    override fun userLogin(loginState: LoginState) = log("UserLogin", "state" to loginState::class.simpleName.orEmpty())

    override fun browserConnected(isConnected: Boolean) = log("BrowserConnected", "connected" to isConnected)

    override fun cloudConnected(isConnected: Boolean) = log("CloudConnected", "connected" to isConnected)

    override fun serverStatus(status: ObserveWebServerStartedUseCase.Status) = log("ServerStatus", "status" to status.name)

    override fun usbAccess(isAvailable: Boolean) = log("UsbAccess", "available" to isAvailable)

    override fun updateCapabilities(os: String, currentVersion: String, capabilities: String) =
        log("UpdateCapabilities", "os" to os, "currentVersion" to currentVersion, "capabilities" to capabilities)

    override fun updateAvailable() = log("UpdateAvailable")

    override fun updateIgnored(fromVersion: String, toVersion: String) =
        log("UpdateIgnored", "fromVersion" to fromVersion, "toVersion" to toVersion)

    override fun updatePerformed() = log("UpdatePerformed")

    override fun updateFailed(fromVersion: String, toVersion: String, attempt: Int) =
        log("UpdateFailed", "fromVersion" to fromVersion, "toVersion" to toVersion, "attempt" to attempt)

    override fun firmwareUpdateAvailable() = log("FirmwareUpdateAvailable")

    override fun firmwareUpdatePerformed(success: Boolean) = log("FirmwareUpdatePerformed", "success" to success)
}

/** Logs one event of [eventType] with [fields] as its string values. */
internal fun AnalyticsLogger.logEvent(eventType: String, vararg fields: Pair<String, Any>) =
    log(EventBuilder.create(eventType).apply { fields.forEach { (key, value) -> set(key, value.toString()) } })
