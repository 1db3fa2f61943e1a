/*
 * Adapts a downstream collector of agent key events so it can receive RCU key events, converting
 * each one as it is emitted.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent as RcuKeyEvent

class KeyEventMapCollector(private val collector: FlowCollector<KeyEvent>) : FlowCollector<RcuKeyEvent> {
    override suspend fun emit(value: RcuKeyEvent) {
        // Converts in two steps, first to the core model event, then to the agent KeyEvent, and
        // suspends until the downstream collector returns.
        collector.emit(toCoreModelKeyEvent(value).toKeyEvent())
    }
}
