/*
 * Wraps a raw JWT string and reads claims from its decoded payload. Missing string claims come
 * back as empty text, and a missing group claim comes back as an empty list.
 */
package org.nortador.desktopapp.coresdk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

data class JWTToken(
    val token: String
) {

    /**
     * Decoding happens in the constructor, so an invalid token throws when the JWTToken is
     * created.
     */
    private val jwt: DecodedJwt = DecodedJwtImpl(token)

    fun getClaim(claimName: String): String {
        // If a claim holds an object or an array, jsonPrimitive throws instead of returning null.
        val claimValue = jwt.payload[claimName]
            ?.jsonPrimitive
            ?.content

        if (claimValue.isNullOrBlank()) {
            logger.debug("Failed to get claim $claimName")
        }

        return claimValue.orEmpty()
    }

    val subject: String get() = getClaim("sub")

    val expiration: String get() = getClaim("exp")

    val originTokenId: String get() = getClaim("origin_jti")

    fun getCognitoClaims(): List<String> =
        jwt.payload["cognito:groups"]
            ?.jsonArray
            ?.let { jsonArray -> Json.decodeFromJsonElement<List<String>?>(jsonArray) }
            .orEmpty()

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(javaClass)
    }
}
