/*
 * Exposes a PostProcessedTranscript flow as a UserTranscription flow by wrapping each downstream
 * collector in UserTranscriptionMapCollector, so every element is mapped one to one as it arrives.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

class UserTranscriptionMapFlow(
    private val source: Flow<PostProcessedTranscript>
) : Flow<UserTranscription> {
    override suspend fun collect(collector: FlowCollector<UserTranscription>) {
        source.collect(UserTranscriptionMapCollector(collector))
    }
}
