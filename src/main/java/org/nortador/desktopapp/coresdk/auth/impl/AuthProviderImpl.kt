package org.nortador.desktopapp.coresdk.auth.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.coresdk.auth.AuthProvider

class AuthProviderImpl : AuthProvider {
    private val _authStream = MutableStateFlow<String?>(null)
    override val authStream: StateFlow<String?> = _authStream.asStateFlow()

    override fun updateAuthId(authId: String) {
        _authStream.value = authId
    }

    override fun removeAuthId() {
        _authStream.value = null
    }
}
