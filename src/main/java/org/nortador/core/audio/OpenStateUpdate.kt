/*
 * Copies the session state with openTime set to impl.now, read when the update is applied.
 */
package org.nortador.core.audio

internal class OpenStateUpdate(private val impl: SpeechSessionImpl) : (SpeechSession.State) -> SpeechSession.State {
  override fun invoke(state: SpeechSession.State): SpeechSession.State {
    return state.copy(openTime = impl.now)
  }
}
