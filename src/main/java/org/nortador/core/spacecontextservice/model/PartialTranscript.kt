/*
 * A Transcript with a request id and text, written under the serial name ASR_PARTIAL.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("ASR_PARTIAL")
@Serializable
data class PartialTranscript(override val requestId: String, override val text: String) : Transcript
