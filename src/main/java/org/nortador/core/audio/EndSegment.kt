/*
 * A segment holding only its index, with session info delegated to the wrapped session.
 */
package org.nortador.core.audio

data class EndSegment(
    override val index: Int,
    private val session: SpeechSessionInfo,
) : SpeechSessionSegment, SpeechSessionInfo by session
