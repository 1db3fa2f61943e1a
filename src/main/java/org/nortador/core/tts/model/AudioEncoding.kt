package org.nortador.core.tts.model

/**
 * Supported audio encoding formats.
 */
enum class AudioEncoding {
    /** Headerless 16-bit signed little-endian PCM samples.*/
    LINEAR16,

    /**
     * MP3 audio.
     */
    MP3,

    /**
     * MP3 audio at 64 kbps
     */
    MP3_64_KBPS,

    /**
     * Opus encoded audio wrapped in an ogg container.
     */
    OGG_OPUS,

    /** 8-bit samples that compand 14-bit audio samples using G.711 PCMU/mu-law.*/
    MULAW,

    /** 8-bit samples that compand 14-bit audio samples using G.711 PCMA/A-law.*/
    ALAW
}
