/*
 * Wraps a collector of agent key events so it can take values of any type T, turning each value
 * into a core-model key event and then into an agent key event before passing it on.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.agent.toKeyEvent

internal class KeyEventMapCollector<T>(
    private val downstream: FlowCollector<org.nortador.agent.KeyEvent>,
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is checked at runtime, so any emitted value that is not the SDK key event
        // throws ClassCastException and ends collection.
        downstream.emit((value as KeyEvent).toCoreModelKeyEvent().toKeyEvent())
    }
}
