package org.nortador.desktopapp.state

interface StateHandler {
    suspend fun onAuthCodeReceived(code: String)
    suspend fun onLoggedOut()
}
