/*
 * Presents an RCU key event flow as a flow of agent key events by routing each element through
 * KeyEventMapCollector.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent as RcuKeyEvent

class KeyEventMapFlow(private val upstream: Flow<RcuKeyEvent>) : Flow<KeyEvent> {
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        // Each collect call collects the upstream again and wraps its own collector.
        upstream.collect(KeyEventMapCollector(collector))
    }
}
