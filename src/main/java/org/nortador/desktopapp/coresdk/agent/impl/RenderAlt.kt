/*
 * Text-to-speech render option holding one text, serialized under the RENDER_ALT name.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("RENDER_ALT")
data class RenderAlt(
    val text: String
) : TextToSpeechActionRenderOption
