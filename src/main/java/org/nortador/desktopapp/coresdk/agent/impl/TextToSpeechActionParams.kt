package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without renderOption still decodes, leaving it null.
 */
@Serializable
data class TextToSpeechActionParams(
    val text: String,
    val renderOption: TextToSpeechActionRenderOption? = null
)

/**
 * What the widget shows while the text is spoken; without one it shows the spoken text.
 */
@Serializable
sealed interface TextToSpeechActionRenderOption

@Serializable
@SerialName("NO_RENDER")
object NoRender : TextToSpeechActionRenderOption
