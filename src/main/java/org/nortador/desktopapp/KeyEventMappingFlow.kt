/*
 * Presents a flow of desktop key events as a flow of agent key events. Each collection wraps the
 * downstream collector in a KeyEventMappingCollector and collects the source through it.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.agent.KeyEvent as AgentKeyEvent

class KeyEventMappingFlow(
    private val source: Flow<KeyEvent>
) : Flow<AgentKeyEvent> {
    override suspend fun collect(collector: FlowCollector<AgentKeyEvent>) {
        val f = KeyEventMappingCollector(collector)
        source.collect(f)
    }
}
