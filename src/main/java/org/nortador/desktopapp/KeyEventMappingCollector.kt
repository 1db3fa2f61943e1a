/*
 * Adapts a collector of agent key events so it can take desktop key events, converting each value
 * before it is passed on.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.agent.KeyEvent as AgentKeyEvent

class KeyEventMappingCollector(
    private val collector: FlowCollector<AgentKeyEvent>
) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        // The conversion goes from the desktop event to the core-model event and then to the agent
        // event. Emission suspends for as long as the downstream collector does.
        collector.emit(value.toCoreModelKeyEvent().toKeyEvent())
    }
}
