/*
 * Serializable request body holding one IpcCommand under the field name "command".
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IpcCommandRequest(
    @SerialName("command")
    val command: IpcCommand,
)
