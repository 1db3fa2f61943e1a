/*
 * Immutable data class holding nine boolean switches, with value equality, copy and component
 * functions generated from the constructor.
 */
package org.nortador.desktopapp.config.remote

data class RemoteConfigFlags(
    val enableFirmwareUpdate: Boolean,
    val enableAnnotations: Boolean,
    val enableTranscriptionMode: Boolean,
    val enableInputTranscriptionMode: Boolean,
    val enableRcuAudioFiltering: Boolean,
    val enableSpotlight: Boolean,
    val enableDice: Boolean,
    val enableAudioStoring: Boolean,
    val enableMinecraft: Boolean,
)
