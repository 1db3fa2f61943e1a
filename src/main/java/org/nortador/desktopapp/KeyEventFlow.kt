/*
 * Presents RCU key events as agent key events; each collection re-collects the source, converting
 * through KeyEventCollector.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent as RcuKeyEvent

class KeyEventFlow(
  private val source: Flow<RcuKeyEvent>
) : Flow<KeyEvent> {
  override suspend fun collect(collector: FlowCollector<KeyEvent>) {
    source.collect(KeyEventCollector(collector))
  }
}
