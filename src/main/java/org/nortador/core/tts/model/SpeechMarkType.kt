/*
 * Speech mark kinds, serialized under lowercase names: sentence, word, viseme.
 */
package org.nortador.core.tts.model

import kotlinx.serialization.SerialName

enum class SpeechMarkType {
    @SerialName("sentence")
    SENTENCE,

    @SerialName("word")
    WORD,

    @SerialName("viseme")
    VISEME
}
