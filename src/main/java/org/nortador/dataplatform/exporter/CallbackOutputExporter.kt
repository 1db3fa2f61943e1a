package org.nortador.dataplatform.exporter

import kotlinx.serialization.json.JsonObject

fun interface OutputExporter {
    fun export(event: JsonObject)
}

/**
 * Passes every event to [callback].
 */
class CallbackOutputExporter(private val callback: (JsonObject) -> Unit) : OutputExporter {
    override fun export(event: JsonObject) = callback(event)
}
