package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.decodeFromString

import org.nortador.agent.model.Message

/**
 * A [Flow] of all [Message] decoded from the JSON strings of the given flow.
 * Will skip any message that can not be decoded.
 */
private class DecodedMessageFlow(
    private val flow: Flow<String>,
    private val impl: SpaceContextServiceImpl
) : Flow<Message> by flow.mapNotNull({
    /**
     * Decode failures become null, which mapNotNull drops, so one bad string is skipped instead of
     * ending the flow.
     */
    with(impl) { runCatching { format.decodeFromString<Message>(it) } }.getOrNull()
})
