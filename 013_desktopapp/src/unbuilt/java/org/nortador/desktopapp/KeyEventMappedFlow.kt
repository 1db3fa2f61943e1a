/*
 * Presents a flow of rcu key events as a flow of agent key events; each collection collects the
 * source again through KeyEventMapCollector.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

internal class KeyEventMappedFlow(private val flow: Flow<KeyEvent>) : Flow<org.nortador.agent.KeyEvent> {
  override suspend fun collect(collector: FlowCollector<org.nortador.agent.KeyEvent>) {
    flow.collect(KeyEventMapCollector(collector))
  }

}
