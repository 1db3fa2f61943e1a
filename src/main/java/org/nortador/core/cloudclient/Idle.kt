/*
 * Sealed Idle connection state; it adds no members to ConnectionState.
 */
package org.nortador.core.cloudclient

sealed interface Idle : ConnectionState
