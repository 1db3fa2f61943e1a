/*
 * Lets a collector of agent key events receive values from a flow of another type by casting and
 * converting each value before forwarding it.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent

internal class KeyEventMapCollector<T>(private val collector: FlowCollector<org.nortador.agent.KeyEvent>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The cast fails if a value is not the rcu KeyEvent, including null; conversion then passes
    // through the core model key event.
    val keyEvent = value as KeyEvent
    collector.emit(keyEvent.toCoreModelKeyEvent().toKeyEvent())
  }
}
