package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * A transcript of a speech session, sent by the cloud while and after the audio streams.
 */
@Serializable
data class TranscriptionUpdate(
    val data: Transcript,
)
