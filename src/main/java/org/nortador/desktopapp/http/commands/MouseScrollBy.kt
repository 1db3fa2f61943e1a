/*
 * Carries integer scroll amounts for x and y as a serializable value.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseScrollBy(val x: Int, val y: Int)
