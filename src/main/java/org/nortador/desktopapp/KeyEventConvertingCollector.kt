package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent as RCUKeyEvent

// Converts remote-control key events into agent key events before passing them on.
class KeyEventConvertingCollector(
    private val collector: FlowCollector<KeyEvent>
) : FlowCollector<RCUKeyEvent> {

    /**
     * Converts in two steps, RCU event to core model to agent event, and suspends until the
     * downstream collector returns.
     */
    override suspend fun emit(value: RCUKeyEvent) {
        collector.emit(value.toCoreModelKeyEvent().toKeyEvent())
    }
}
