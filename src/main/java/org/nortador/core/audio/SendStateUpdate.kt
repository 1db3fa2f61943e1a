/*
 * Adds the frame's size to bytesSent: a 320-byte frame turns 640 into 960.
 */
package org.nortador.core.audio

internal class SendStateUpdate(private val frame: ByteArray) : (SpeechSession.State) -> SpeechSession.State {
  override fun invoke(state: SpeechSession.State): SpeechSession.State {
    return state.copy(bytesSent = state.bytesSent + frame.size)
  }
}
