package org.nortador.agent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * What an agent is asked to do; in JSON the "type" field tells the kinds apart.
 */
@Serializable
sealed class Operation

@Serializable
@SerialName("INTENT")
data class Intent(
    val intent: String,
    val utterance: String = "",
    val params: JsonObject? = null,
) : Operation()

@Serializable
@SerialName("ACTION")
data class Action(
    val action: String,
    val params: JsonObject? = null,
) : Operation()

@Serializable
@SerialName("KEY_EVENT")
data class KeyEvent(
    val keyCode: String,
    val keyAction: String,
) : Operation()
