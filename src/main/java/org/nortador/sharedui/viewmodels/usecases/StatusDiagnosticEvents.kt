/*
 * Declares callbacks that report status and diagnostic events, covering hardware and permission
 * states, login, browser, cloud and server connectivity, and app and firmware update progress.
 * Each change arrives as a separate call. App update ignores and failures carry both versions, and
 * failures also carry the attempt count.
 */
package org.nortador.sharedui.viewmodels.usecases

interface StatusDiagnosticEvents {
    fun dongleAttached(isAttached: Boolean)
    fun accessKeyEvents(enabled: Boolean)
    fun accessMic(enabled: Boolean)
    fun userLogin(loginState: LoginState)
    fun browserConnected(isConnected: Boolean)
    fun cloudConnected(isConnected: Boolean)
    fun serverStatus(status: ObserveWebServerStartedUseCase.Status)
    fun usbAccess(isAvailable: Boolean)
    fun updateCapabilities(os: String, currentVersion: String, capabilities: String)
    fun updateAvailable()
    fun updateIgnored(fromVersion: String, toVersion: String)
    fun updatePerformed()
    fun updateFailed(fromVersion: String, toVersion: String, attempt: Int)
    fun firmwareUpdateAvailable()
    fun firmwareUpdatePerformed(success: Boolean)
}
