package org.nortador.desktopapp.storage

/**
 * The tokens as the OS credentials store keeps them.
 */
data class TokenSecureData(val accessToken: String?, val refreshToken: String?, val idToken: String?)
