package org.nortador.desktopapp.coresdk

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The claims of a JSON web token. The signature is not checked: the server that issued the token does
 * that on every call.
 */
interface DecodedJwt {
    val payload: JsonObject
}

class DecodedJwtImpl(token: String) : DecodedJwt {
    override val payload: JsonObject = token.split('.').let { parts ->
        require(parts.size >= 2) { "Not a JWT: expected header.payload.signature" }
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
    }
}
