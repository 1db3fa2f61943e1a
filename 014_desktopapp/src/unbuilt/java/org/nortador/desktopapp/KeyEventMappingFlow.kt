/*
 * Exposes a flow of core SDK key events as a flow of agent key events; nothing runs until this
 * flow is collected, and each source event is converted on the way through.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

public class KeyEventMappingFlow(
  private val source: Flow<KeyEvent>,
) : Flow<org.nortador.agent.KeyEvent> {
  public override suspend fun collect(collector: FlowCollector<org.nortador.agent.KeyEvent>): Unit = source.collect(KeyEventMappingCollector(collector))
}
