/*
 * Adapts a collector of agent key events so it accepts core SDK key events, converting each
 * incoming event through the core model form before passing it downstream.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent

public class KeyEventMappingCollector(
  private val collector: FlowCollector<org.nortador.agent.KeyEvent>,
) : FlowCollector<KeyEvent> {
  public override suspend fun emit(value: KeyEvent) {
    val event = value.toCoreModelKeyEvent().toKeyEvent()
    collector.emit(event)
  }
}
