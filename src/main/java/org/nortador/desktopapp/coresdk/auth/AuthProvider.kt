package org.nortador.desktopapp.coresdk.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * The id the cloud core authenticates with: set on login, null after logout.
 */
interface AuthProvider {
    val authStream: StateFlow<String?>
    fun updateAuthId(authId: String)
    fun removeAuthId()
}
