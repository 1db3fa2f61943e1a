/*
 * Exposes the transcription mode as a Boolean state that always holds a current value, alongside
 * separate streams of render events and render errors.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ObserveTranscriptionModeUseCase {
    val transcriptionModeState: StateFlow<Boolean>
    val events: SharedFlow<TranscriptionModeRenderEvent>
    val errors: SharedFlow<TranscriptionModeRenderError>
}
