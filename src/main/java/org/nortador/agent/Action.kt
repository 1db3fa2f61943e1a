package org.nortador.agent

import kotlinx.serialization.json.JsonObject

interface Action {
    val action: String
    val params: JsonObject?
}
