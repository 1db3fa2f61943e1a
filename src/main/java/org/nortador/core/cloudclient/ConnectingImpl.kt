/*
 * Default Connecting value; cause is null when no failure is supplied.
 */
package org.nortador.core.cloudclient

internal data class ConnectingImpl(
    override val cause: Throwable? = null
) : Connecting {

    override fun toString(): String = "Connecting(cause=$cause)"
}
