/*
 * A Transcript with a request id and text, told apart by the serial name POST_PROCESSED.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("POST_PROCESSED")
data class PostProcessedTranscript(override val requestId: String, override val text: String) : Transcript
