/*
 * Models one message in an audio stream session for kotlinx.serialization. The wrapper pairs an
 * action, "UTT_AUDIO_STREAM" unless set, with Data, which holds the client and stream ids, an
 * index, a time string and one Payload.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.core.audio.AudioEncoding

@Serializable
data class ProcessSpeechSessionSegment(
    val data: Data,
    val action: String = "UTT_AUDIO_STREAM",
) {
    @Serializable
    data class Data(
        val clientId: String,
        val streamId: String,
        val index: Int,
        val time: String,
        val content: Payload,
    )

    /**
     * Because Payload is sealed, each subclass is encoded with a class discriminator whose value
     * is that subclass's SerialName, which tells a start, a frame and an end apart.
     */
    @Serializable
    sealed class Payload // Allows multiple types of objects

    @Serializable
    @SerialName("START_AUDIO_STREAM")
    data class Start(
        @SerialName("request_id")
        val requestId: String,
        @SerialName("sample_rate")
        val sampleRate: Int,
        @SerialName("language_code")
        val languageTag: String,
        @SerialName("audio_channel_count")
        val channelCount: Int,
        @SerialName("encoding")
        val encoding: AudioEncoding,
        @SerialName("public_key")
        val publicKey: String,
        @SerialName("symmetric_password_enc")
        val symmetricPasswordEncrypted: String,
    ) : Payload()

    @Serializable
    @SerialName("B64_AUDIO_STREAM")
    data class Frame(
        @SerialName("audio_data")
        val audio: String,
    ) : Payload()

    /**
     * End has no fields, so its encoding holds only the discriminator.
     */
    @Serializable
    @SerialName("END_AUDIO_STREAM")
    data object End : Payload()
}
