/*
 * Turns any value into a JsonElement: null and primitives map directly, lists and maps recurse,
 * map keys become strings through toString (keys with equal strings keep only the last entry), and
 * other types use the serializer found for their runtime class.
 */
package org.nortador.timers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Lists convert element by element, so nested nulls and primitives follow the same rules.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    // Null is matched first because the fallback branch reads this::class, which needs a non-null
    // receiver.
    null -> JsonNull
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is List<*> -> JsonArray(this.map { it.toJsonElement() })
    is Map<*, *> -> JsonObject(this.entries.associate { it.key.toString() to it.value.toJsonElement() })
    else -> Json.encodeToJsonElement(serializer(this::class.java), this)
}
