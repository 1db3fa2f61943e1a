/*
 * Presents remote-control key events as agent key events, converting each during collection.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent as RCUKeyEvent

class KeyEventConvertingFlow(
    private val flow: Flow<RCUKeyEvent>
) : Flow<KeyEvent> {
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        // Each collect re-collects upstream through a fresh converting collector.
        flow.collect(KeyEventConvertingCollector(collector))
    }
}
