package org.nortador.desktopapp.texttospeech

interface TextToSpeechRepository {

    @JvmInline
    value class AudioData(val data: ByteArray) {

        // Prints only the size instead of the raw bytes.
        override fun toString(): String = "AudioData(size=${data.size})"
    }

    suspend fun get(text: String): AudioData
}
