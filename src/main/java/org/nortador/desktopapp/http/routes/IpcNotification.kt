/*
 * Kinds of notification, each serialized as the lowercase name its SerialName gives.
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IpcNotification {
    @SerialName("hiding")
    HIDING,

    @SerialName("attention")
    ATTENTION,

    @SerialName("quitting")
    QUITTING,

    @SerialName("restarting")
    RESTARTING,
}
