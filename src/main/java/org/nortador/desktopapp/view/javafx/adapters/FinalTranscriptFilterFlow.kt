/*
 * Wraps a source flow so each collection runs through FinalTranscriptFilterCollector, leaving the
 * collector only FinalTranscript values.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FinalTranscriptFilterFlow(
    private val source: Flow<Any?>
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(FinalTranscriptFilterCollector(collector))
    }
}
