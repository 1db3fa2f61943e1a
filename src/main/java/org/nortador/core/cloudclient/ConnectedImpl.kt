/*
 * Connected state that forwards every session call to the wrapped WebSocket session.
 */
package org.nortador.core.cloudclient

internal data class ConnectedImpl(
    val session: WebSocketSession
) : Connected, WebSocketSession by session {

    override fun toString(): String = "Connected(session=$session)"
}
