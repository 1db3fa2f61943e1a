/*
 * Copies the session state with its result replaced by a failure wrapping cause.
 */
package org.nortador.core.audio

internal class FailStateUpdate(private val cause: Throwable) : (SpeechSession.State) -> SpeechSession.State {
  override fun invoke(state: SpeechSession.State): SpeechSession.State {
    return state.copy(result = Result.failure(cause))
  }
}
