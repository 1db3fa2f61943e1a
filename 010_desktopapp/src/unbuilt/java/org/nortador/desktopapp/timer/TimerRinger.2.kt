/*
 * Extensions that read or suspend on a TimerRinger's state; each await returns once the state flow
 * first emits a matching value.
 */
package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.first

val TimerRinger.isPlaying get() = state.value is TimerRingerState.Playing

suspend fun TimerRinger.awaitPlaying() {
  state.first { it is TimerRingerState.Playing }
}

suspend fun TimerRinger.awaitReady() {
  state.first { it is TimerRingerState.Ready }
}
