/*
 * Serializable request body holding one IpcNotification under the field name "notification".
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IpcNotificationRequest(
    @SerialName("notification")
    val notification: IpcNotification,
)
