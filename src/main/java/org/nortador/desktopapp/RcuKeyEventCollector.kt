package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent

// Converts remote-control key events into agent key events before passing them on.
class RcuKeyEventCollector<T>(
    private val downstream: FlowCollector<org.nortador.agent.KeyEvent>,
) : FlowCollector<T> {
    /**
     * Every value must be a coresdk rcu KeyEvent. Any other type throws ClassCastException before
     * downstream receives anything.
     */
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as KeyEvent)
                .toCoreModelKeyEvent()
                .toKeyEvent()
        )
    }
}
