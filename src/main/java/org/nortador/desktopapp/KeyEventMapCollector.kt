/*
 * Lets a collector of agent key events receive values from a flow of SDK key events. Each value is
 * converted to the core model, then to the agent type, and forwarded downstream.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.agent.toKeyEvent
import org.nortador.agent.KeyEvent as AgentKeyEvent

class KeyEventMapCollector<T>(
    private val downstream: FlowCollector<AgentKeyEvent>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is unchecked, so a value that is not an SDK KeyEvent makes this cast throw
        // ClassCastException.
        val keyEvent: KeyEvent = value as KeyEvent
        return downstream.emit(keyEvent.toCoreModelKeyEvent().toKeyEvent())
    }
}
