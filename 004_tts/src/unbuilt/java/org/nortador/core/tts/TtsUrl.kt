/*
 * Fixes the base url for each deployment stage. Because the interface is sealed, these four
 * objects are the only choices, and TtsHttpServiceImpl appends the endpoint paths to the chosen
 * url.
 */
package org.nortador.core.tts

/**
 * The url for the TTS.
 */
sealed interface TtsUrl {
  val url: String

  object Production : TtsUrl {
    override val url: String = "https://tts.speechhost.example"
  }

  object PreProduction : TtsUrl {
    override val url: String = "https://preprod.tts.speechhost.example"
  }

  object Staging : TtsUrl {
    override val url: String = "https://stg.tts.speechhost.example"
  }

  object Development : TtsUrl {
    override val url: String = "https://dev.tts.speechhost.example"
  }
}
