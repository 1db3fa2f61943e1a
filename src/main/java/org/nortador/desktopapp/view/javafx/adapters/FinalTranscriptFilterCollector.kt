/*
 * Passes only FinalTranscript values on to the wrapped downstream collector and silently drops
 * every other value, including null.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.FinalTranscript

class FinalTranscriptFilterCollector(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is FinalTranscript) {
            downstream.emit(value)
        }
    }
}
