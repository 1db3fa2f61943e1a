package org.nortador.dataplatform.encryptor

import kotlinx.serialization.json.JsonObject

fun interface Encryptor {
    fun encrypt(event: JsonObject): JsonObject
}

/**
 * Leaves events readable.
 */
class NullEncryptor : Encryptor {
    override fun encrypt(event: JsonObject): JsonObject = event
}
