/*
 * Holds four boolean feature switches that RemoteConfig stores after each successful fetch.
 */
package org.nortador.desktopapp.config.remote

data class RemoteConfigFlags(
    val enableMenuChatButton: Boolean,
    val enableFirmwareUpdate: Boolean,
    val enableAnnotations: Boolean,
    val enableTranscriptionMode: Boolean,
)
