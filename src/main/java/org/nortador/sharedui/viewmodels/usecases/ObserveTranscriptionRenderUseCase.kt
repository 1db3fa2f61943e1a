/*
 * Declares transcription-mode rendering: publishEvent takes events from callers, and observers
 * collect events and errors as separate SharedFlows.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

interface ObserveTranscriptionRenderUseCase {

    val events: SharedFlow<TranscriptionModeRenderEvent>

    val errors: SharedFlow<TranscriptionModeRenderError>

    fun publishEvent(renderEvent: TranscriptionModeRenderEvent)
}
