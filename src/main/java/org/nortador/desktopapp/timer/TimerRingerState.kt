/*
 * Two-state ringer status that the await extensions wait on.
 */
package org.nortador.desktopapp.timer

sealed interface TimerRingerState {

  interface Ready : TimerRingerState

  interface Playing : TimerRingerState
}
