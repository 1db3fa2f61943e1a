/*
 * Routes each final transcript into the class notes display, then starts its automatic dismissal.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.FinalTranscript

private class ClassNotesTranscriptCollector(
    private val owner: SoloDesktopApplicationBase
) : FlowCollector<FinalTranscript> {
    override suspend fun emit(value: FinalTranscript) {
        // When both modes are on, input mode wins and the transcript is ignored.
        if(owner.observeTranscriptionModeUseCase.isInNotesTranscriptionMode() && !owner.observeTranscriptionModeUseCase.isInInputTranscriptionMode()) {
            owner.soloContainer.setClassNotesState(true, value.text)
            owner.automaticallyDismissClassnotesTranscription()
        }
    }
}
