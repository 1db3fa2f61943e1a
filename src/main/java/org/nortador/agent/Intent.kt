package org.nortador.agent

import kotlinx.serialization.json.JsonObject

interface Intent {
    val intent: String
    val utterance: String
    val params: JsonObject?
}
