/*
 * Sealed serializable transcript contract: each implementation supplies a request id and its text.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface Transcript {
    val requestId: String
    val text: String
}
