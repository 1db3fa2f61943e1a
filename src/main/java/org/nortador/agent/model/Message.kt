package org.nortador.agent.model

import kotlinx.serialization.Serializable

/**
 * An agent operation on its way to the agent at [destination] (a [Locator] string).
 * Operations carry a negative [responseCode]; replies to commands carry none or a positive one.
 */
@Serializable
data class Message(
    val destination: String,
    val payload: AgentOperation,
    val responseCode: Int = -1,
)

val Message.agentOperation: AgentOperation get() = payload
val Message.operation: Operation get() = payload.operation
val Message.requestId: String get() = payload.requestContext.requestId
val Message.intent: Intent get() = operation as Intent
val Message.action: Action get() = operation as Action
val Message.keyEvent: KeyEvent get() = operation as KeyEvent
