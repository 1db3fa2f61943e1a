package org.nortador.desktopapp.state

import org.nortador.desktopapp.http.TokenData

/**
 * What happens in the rest of the app when the user logs in or out, and around a switch of handler.
 */
interface InternalStateHandler {
    suspend fun onLoggedIn(loginData: TokenData)
    suspend fun onLoggedOut()
    suspend fun beforeSwitch()
    suspend fun afterSwitch()
}
