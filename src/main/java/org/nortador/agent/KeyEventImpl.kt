/*
 * Serializable KeyEvent carrying a key code and key action as strings.
 */
package org.nortador.agent

import kotlinx.serialization.Serializable

@Serializable
data class KeyEventImpl(
    override val keyCode: String,
    override val keyAction: String,
):KeyEvent
