/*
 * Exposes a flow of SDK key events as a flow of agent key events. Each collect call collects
 * upstream again and maps every item through KeyEventMapCollector.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

internal class KeyEventMapFlow(
    private val upstream: Flow<org.nortador.desktopapp.coresdk.rcu.KeyEvent>,
): Flow<KeyEvent> {
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        upstream.collect(KeyEventMapCollector(collector))
    }
}
