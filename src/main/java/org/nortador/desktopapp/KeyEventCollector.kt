/*
 * Adapts a collector of agent key events to accept RCU key events, converting each one through the
 * core model form before forwarding it.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent

class KeyEventCollector(
  private val collector: FlowCollector<org.nortador.agent.KeyEvent>
) : FlowCollector<KeyEvent> {
  override suspend fun emit(value: KeyEvent) {
    val agentKeyEvent = value.toCoreModelKeyEvent().toKeyEvent()
    collector.emit(agentKeyEvent)
  }
}
