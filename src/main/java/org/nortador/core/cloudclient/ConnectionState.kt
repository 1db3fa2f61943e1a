/*
 * Sealed root of the connection states, allowing exhaustive when checks.
 */
package org.nortador.core.cloudclient

sealed interface ConnectionState
