/*
 * Shared view of a timer's state. Ready derives remaining from the full duration, and Finished
 * fixes remaining at zero.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration

sealed interface TimerState {

  val id: String

  val duration: Duration

  val remaining: Duration

  interface Ready : TimerState {

    override val remaining get() = duration
  }

  interface Running : TimerState

  interface Paused : TimerState

  interface Finished : TimerState {

    override val remaining get() = Duration.ZERO
  }
}
