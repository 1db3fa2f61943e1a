package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.updateAndGet
import org.nortador.core.PrimaryClientCore
import org.nortador.core.spacecontextservice.model.FinalTranscript
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

/**
 * The user's words as the cloud transcribes them: the processed text to show, and the final raw transcripts.
 */
class ObserveUserTranscriptionUseCaseImpl(
    primaryClientCore: PrimaryClientCore,
) : ObserveUserTranscriptionUseCase {
    private val transcriptionMode = MutableStateFlow(false)
    override val isInTranscriptionMode: StateFlow<Boolean> = transcriptionMode.asStateFlow()

    override val userTranscription: Flow<UserTranscription> =
        UserTranscriptionMapFlow(primaryClientCore.transcriptionStream.filterIsInstance<PostProcessedTranscript>())

    @Suppress("UNCHECKED_CAST")
    override val finalUnprocessedTranscription: Flow<FinalTranscript> =
        FinalTranscriptFilterFlow(primaryClientCore.transcriptionStream) as Flow<FinalTranscript>

    override suspend fun toggleTranscriptionMode(): Boolean = transcriptionMode.updateAndGet { !it }
}
