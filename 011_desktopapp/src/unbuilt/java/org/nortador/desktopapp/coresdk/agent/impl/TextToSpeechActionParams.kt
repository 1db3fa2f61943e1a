/*
 * Serializable input for a speech action: required text, plus a render option that may be omitted.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable

@Serializable
 data class TextToSpeechActionParams(
  val text: String,
  val renderOption: TextToSpeechActionRenderOption? = null
)
