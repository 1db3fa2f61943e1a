/*
 * Serializable Action that also names an agent; params may be null.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action

@Serializable
data class ShortcutAction(
    val agent: String = "",
    override val action: String,
    override val params: JsonObject?,
) : Action
