package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.core.spacecontextservice.model.TranscriptionUpdate

/**
 * A [Flow] of the [Transcript] carried by each [TranscriptionUpdate] of the given flow.
 */
private class TranscriptFlow(
    private val flow: Flow<TranscriptionUpdate>
) : Flow<Transcript> by flow.map({
    /**
     * Every update maps to exactly one transcript, in arrival order; nothing is filtered.
     */
    it.data
})
