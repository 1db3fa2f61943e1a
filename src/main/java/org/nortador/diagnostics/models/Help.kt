package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A help entry: [type] "link" (content has url and title) or "text" (content has title). */
@Serializable
data class Help(val type: String, val content: JsonObject)
