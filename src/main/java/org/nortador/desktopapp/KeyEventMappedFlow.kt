package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

/**
 * Each call to collect starts its own collection of source; this wrapper keeps no state between
 * collections.
 */
private class KeyEventMappedFlow(
    private val source: Flow<KeyEvent>,
) : Flow<KeyEvent> {
    // Every upstream element goes through KeyEventMapCollector before it reaches the collector.
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        source.collect(KeyEventMapCollector(collector))
    }
}
