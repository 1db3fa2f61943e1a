/*
 * Maps each connection state to a Boolean for the wrapped collector: true only when connected with
 * a non-null space id. Idle and connecting both give false.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.core.Connected
import org.nortador.core.Connecting
import org.nortador.core.ConnectionState
import org.nortador.core.Idle

internal class ConnectionStateMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        collector.emit(
            when (value) {
                is Idle -> false
                is Connecting -> false
                is Connected -> value.spaceId != null
            }
        )
    }
}
