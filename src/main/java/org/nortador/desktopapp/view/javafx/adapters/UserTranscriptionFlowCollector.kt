/*
 * Turns each post-processed transcript emitted upstream into a UserTranscription for the wrapped
 * collector. The text gets a capitalized first character, and the request id is passed through.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

class UserTranscriptionFlowCollector<T : Any>(
    private val collector: FlowCollector<UserTranscription>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Although T is generic, any value that is not a PostProcessedTranscript throws
        // ClassCastException here.
        val transcription = value as PostProcessedTranscript
        collector.emit(
            UserTranscription(
                transcript = transcription.text.replaceFirstChar { it.uppercaseChar() },
                requestId = transcription.requestId
            )
        )
    }

}
