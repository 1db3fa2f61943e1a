/*
 * Exposes a flow of SDK key events as a flow of agent key events. Each collect starts the upstream
 * afresh and routes it through a KeyEventMapCollector.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.agent.KeyEvent as AgentKeyEvent

class KeyEventMapFlow(
    private val upstream: Flow<KeyEvent>
) : Flow<AgentKeyEvent> {
    override suspend fun collect(collector: FlowCollector<AgentKeyEvent>) {
        upstream.collect(KeyEventMapCollector(collector))
    }
}
