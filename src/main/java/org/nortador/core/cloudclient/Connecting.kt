/*
 * Connection state for an attempt in progress, optionally carrying a previous failure.
 */
package org.nortador.core.cloudclient

sealed interface Connecting : ConnectionState {
    val cause: Throwable?
}
