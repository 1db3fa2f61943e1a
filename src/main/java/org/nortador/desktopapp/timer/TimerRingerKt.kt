@file:JvmName("TimerRingerKt")

package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.first

val TimerRinger.isPlaying: Boolean get() = this.state.value is TimerRingerState.Playing

/**
 * Returns at once if the state already matches, otherwise suspends until it does.
 */
suspend fun TimerRinger.awaitPlaying() {
    this.state.first { it is TimerRingerState.Playing }
}

suspend fun TimerRinger.awaitReady() {
    this.state.first { it is TimerRingerState.Ready }
}
