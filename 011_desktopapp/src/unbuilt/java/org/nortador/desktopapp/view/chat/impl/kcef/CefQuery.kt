/*
 * Serializable record pairing a query name with arbitrary JSON data.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class CefQuery(val name: String, val data: JsonElement)
