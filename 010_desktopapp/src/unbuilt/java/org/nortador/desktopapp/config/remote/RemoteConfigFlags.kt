/*
 * Holds the remote switches for the menu chat button and firmware update.
 */
package org.nortador.desktopapp.config.remote

data class RemoteConfigFlags(
    val enableMenuChatButton: Boolean,
    val enableFirmwareUpdate: Boolean
)
