package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.core.spacecontextservice.model.FinalTranscript

/**
 * A `FlowCollector` that collects [FinalTranscript] instances and updates the application state accordingly.
 *
 * This emitter processes finalized transcripts, updating transcription state, if currently in that mode.
 *
 * @param app An instance of [SoloDesktopApplicationBase] used to access the application state and services.
 */
internal class FinalTranscriptCollector(private val app: SoloDesktopApplicationBase) :
    FlowCollector<FinalTranscript> {

    /**
     * Emits a [FinalTranscript] and applies the transcript text.
     *
     * @param value The finalized transcript [FinalTranscript] emitted by the transcription service.
     */
    override suspend fun emit(value: FinalTranscript) {
        // Get the transcription state and set the transcript text
        if (app.observeUserTranscriptionUseCase.isInTranscriptionMode.value) {
            // Transcripts emitted outside transcription mode are ignored, not kept; the mode is
            // read when each transcript arrives. Unlike the ball click, this always passes true.
            app.soloContainer.setClassNotesState(true, value.text)
            // Runs only after the text is set, so it acts on notes holding this transcript.
            app.automaticallyDismissClassnotesTranscription()
        }
    }
}
