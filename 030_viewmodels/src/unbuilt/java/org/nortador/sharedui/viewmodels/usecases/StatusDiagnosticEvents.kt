/*
 * Declares the listener that diagnostic status changes are reported through. Most methods receive
 * the new state as an argument; the update-available notices carry none.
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
    fun updateAvailable()
    fun updatePerformed()
    fun firmwareUpdateAvailable()
    fun firmwareUpdatePerformed(isSuccess: Boolean)

}
