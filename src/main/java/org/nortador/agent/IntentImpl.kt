/*
 * Serializable Intent pairing an intent name with an utterance string and optional JSON params,
 * which default to null.
 */
package org.nortador.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class IntentImpl(
    override val intent: String,
    override val utterance: String,
    override val params: JsonObject? = null
) : Intent
