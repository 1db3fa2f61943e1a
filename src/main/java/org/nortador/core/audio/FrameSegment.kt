/*
 * Carries one audio frame with its index, delegating session info to the wrapped session; equality
 * and hashing are written by hand so the frame bytes are compared by content.
 */
package org.nortador.core.audio

data class FrameSegment(
    val frame: ByteArray,
    override val index: Int,
    private val session: SpeechSessionInfo,
) : SpeechSessionSegment, SpeechSessionInfo by session {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FrameSegment

        // Arrays are compared element by element, because the generated data-class equality would
        // compare ByteArray references only.
        if (!frame.contentEquals(other.frame)) return false
        if (index != other.index) return false
        if (session != other.session) return false

        return true
    }

    override fun hashCode(): Int {
        // Hash follows equals: the frame's content hash is folded with index and session, so equal
        // segments always hash alike.
        var result = frame.contentHashCode()
        result = 31 * result + index
        result = 31 * result + session.hashCode()
        return result
    }

    // Only the frame size is printed, not the audio bytes.
    override fun toString(): String =
        "FrameSegment(frame size=${frame.size}, index=$index, session=$session)"
}
