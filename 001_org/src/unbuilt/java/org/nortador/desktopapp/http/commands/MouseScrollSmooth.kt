/*
 * Holds the settings of a smooth mouse scroll request as one serializable value.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

/**
 * All five fields accept null, and none has a default value.
 */
@Serializable
data class MouseScrollSmooth(val amount: Int?, val direction: MovementDirection?, val duration: Long?, val scrollBy: MouseScrollBy?, val requestId: String?)
