/*
 * Shows each final transcript's text in the class notes view, but only when in notes transcription
 * mode and not in input transcription mode.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.FinalTranscript

internal class FinalTranscriptCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<FinalTranscript> {
    override suspend fun emit(value: FinalTranscript) {
        // Both mode checks run for every transcript, and any other combination drops it without
        // effect.
        if (app.observeTranscriptionModeUseCase.isInNotesTranscriptionMode() &&
            !app.observeTranscriptionModeUseCase.isInInputTranscriptionMode()
        ) {
            app.soloContainer.setClassNotesState(true, value.text)
            app.automaticallyDismissClassnotesTranscription()
        }
    }
}
