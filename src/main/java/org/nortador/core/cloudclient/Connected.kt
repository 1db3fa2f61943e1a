package org.nortador.core.cloudclient

/**
 * The client holds an open websocket session.
 */
sealed interface Connected : ConnectionState

internal object IdleImpl : Idle {
    override fun toString(): String = "Idle"
}
