/*
 * Serializable record that pairs a name and a version with a free-form JSON context object.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentContext(
    val name: String,
    val version: String,
    val context: JsonObject
)
