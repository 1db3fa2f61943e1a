/*
 * Serializable pair of a query name and an arbitrary JSON payload.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class CefQuery(
    val name: String,
    val data: JsonElement
)
