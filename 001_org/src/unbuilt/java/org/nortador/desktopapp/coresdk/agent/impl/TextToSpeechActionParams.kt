package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable

/**
 * Input without renderOption still decodes, leaving it null.
 */
@Serializable
data class TextToSpeechActionParams(
    val text: String,
    val renderOption: TextToSpeechActionRenderOption? = null
)
