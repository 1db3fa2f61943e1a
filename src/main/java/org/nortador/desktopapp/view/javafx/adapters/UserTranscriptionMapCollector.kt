/*
 * Converts each post-processed transcript into a UserTranscription with the same requestId and its
 * text's first character uppercased.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

class UserTranscriptionMapCollector(
    private val downstream: FlowCollector<UserTranscription>
) : FlowCollector<PostProcessedTranscript> {
    override suspend fun emit(value: PostProcessedTranscript) {
        // replaceFirstChar turns "hello" into "Hello" and leaves empty text empty instead of
        // failing.
        downstream.emit(
            UserTranscription(
                value.text.replaceFirstChar { it.uppercaseChar() },
                value.requestId
            )
        )
    }
}
