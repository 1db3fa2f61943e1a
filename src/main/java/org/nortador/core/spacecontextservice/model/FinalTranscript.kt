/*
 * Serializable Transcript subtype carrying a request id and the final text.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sets this type's serial name to ASR_FINAL instead of the class name, which is what polymorphic
 * serialization writes as the type discriminator.
 */
@SerialName("ASR_FINAL")
@Serializable
data class FinalTranscript(
    override val requestId : String,
    override val text: String
) : Transcript
