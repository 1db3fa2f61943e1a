/*
 * Pairs a current-value mode flag with streams of user transcriptions and unprocessed final
 * transcripts.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.FinalTranscript

interface ObserveUserTranscriptionUseCase {

    val isInTranscriptionMode: StateFlow<Boolean>

    val userTranscription: Flow<UserTranscription>

    val finalUnprocessedTranscription: Flow<FinalTranscript>

    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun toggleTranscriptionMode(): Boolean

}
