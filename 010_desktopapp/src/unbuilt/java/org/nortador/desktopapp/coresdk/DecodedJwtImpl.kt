/*
 * Splits a JWT into three dot-separated parts and eagerly decodes the header and payload from
 * base64url into JSON objects. A malformed token therefore fails during construction.
 */
package org.nortador.desktopapp.coresdk

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

data class DecodedJwtImpl(
    val jwt: String,
) : DecodedJwt {
    private val jwtParts = jwt.split(".")

    init {
        check(jwtParts.size == 3) { "Invalid JWT: should contain 3 parts (header, payload and signature), separated by '.' but it was ${this.jwt}" }
    }

    /**
     * Declared before header and payload because property initializers run in order. Placed below
     * them, the decoder would still be unset when decodePart runs.
     */
    private val decoder: Base64.Decoder = Base64.getUrlDecoder()

    override val header: JsonObject = decodePart(0)
    override val payload: JsonObject = decodePart(1)

    private fun decodePart(index: Int): JsonObject {
        val partAsByteArray = decoder.decode(jwtParts[index])
        val partAsString = String(partAsByteArray)
        return Json.decodeFromString(JsonObject.serializer(), partAsString)
    }
}
