/*
 * Copies the session state with closeTime set to impl.now, read when the update is applied.
 */
package org.nortador.core.audio

internal class CloseStateUpdate(private val impl: SpeechSessionImpl) : (SpeechSession.State) -> SpeechSession.State {
  override fun invoke(state: SpeechSession.State): SpeechSession.State {
    return state.copy(closeTime = impl.now)
  }
}
