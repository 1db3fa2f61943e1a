/*
 * Serializable Action carrying an action name and optional JSON params, which default to null.
 */
package org.nortador.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ActionImpl(
    override val action: String,
    override val params: JsonObject? = null,
) : Action
