/*
 * Extension functions render a Duration as zero-padded clock text, splitting it by subtracting
 * whole hours, then whole minutes, so each field holds only its remainder.
 */
@file:JvmName("TimerUseCaseImplKt")

package org.nortador.desktopapp.timer

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 3725s gives "01:02:05".
 */
fun Duration.formatHours(): String {
  val hours = inWholeHours
  // 3725s minus one whole hour leaves 125s, read as 2 minutes and 5 seconds.
  val belowOneHour = this - hours.toDuration(DurationUnit.HOURS)
  val minutes = belowOneHour.inWholeMinutes
  val seconds = (belowOneHour - minutes.toDuration(DurationUnit.MINUTES)).inWholeSeconds

  // Padding sets only a minimum width, so 100 hours prints three hour digits.
  return "%02d:%02d:%02d".format(hours, minutes, seconds)
}

/**
 * Hours are dropped, so 3725s gives "02:05". Use this only below one hour.
 */
fun Duration.formatMinutes(): String {
  val hours = inWholeHours
  val belowOneHour = this - hours.toDuration(DurationUnit.HOURS)
  val minutes = belowOneHour.inWholeMinutes
  val seconds = (belowOneHour - minutes.toDuration(DurationUnit.MINUTES)).inWholeSeconds

  return "%02d:%02d".format(minutes, seconds)
}
