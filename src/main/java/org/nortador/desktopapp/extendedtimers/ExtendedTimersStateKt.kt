/*
 * Raise and clear the ringing flag; setting the value it already holds emits nothing new.
 */
@file:JvmName("ExtendedTimersStateKt")

package org.nortador.desktopapp.extendedtimers

fun ExtendedTimersState.onTimerRing() {
    _timerRinging.value = true
}

fun ExtendedTimersState.onTimerRingStop() {
    _timerRinging.value = false
}
