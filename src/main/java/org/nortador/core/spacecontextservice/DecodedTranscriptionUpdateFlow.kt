package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.decodeFromString

import org.nortador.core.spacecontextservice.model.TranscriptionUpdate

/**
 * A [Flow] of all [TranscriptionUpdate] decoded from the JSON strings of the given flow.
 * Will skip any message that can not be decoded.
 */
private class DecodedTranscriptionUpdateFlow(
    private val flow: Flow<String>,
    private val impl: SpaceContextServiceImpl
) : Flow<TranscriptionUpdate> by flow.mapNotNull({
    /**
     * A string that fails to decode yields null and is dropped by mapNotNull, so collection
     * continues with the next string.
     */
    with(impl) { runCatching { format.decodeFromString<TranscriptionUpdate>(it) }.getOrNull() }
})
