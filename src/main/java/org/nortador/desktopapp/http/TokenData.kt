package org.nortador.desktopapp.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens handed out by the sign-in server for one login or refresh.
 */
data class TokenData(val accessToken: String, val refreshToken: String?, val idToken: String?)

/**
 * Body of the `/oauth2/token` answer.
 */
@Serializable
internal data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
)
