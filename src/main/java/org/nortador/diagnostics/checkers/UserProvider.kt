package org.nortador.diagnostics.checkers

data class UserData(
    val isInternetConnected: Boolean,
    val isLoggedIn: Boolean,
    val isLicenseValid: Boolean,
    val token: String?,
    val email: String?,
)

interface UserProvider {
    fun provide(): UserData
}
