package org.nortador.desktopapp.http

interface RefreshTokenProvider {
    /**
     * Exchanges the stored refresh token for new tokens when the access token is missing or about to expire.
     */
    suspend fun refresh(allowRetries: Boolean)
}
