package org.nortador.desktopapp.personality

import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * The current date and time in the given time zone, or in the system's when none is given.
 */
class DateTimeProvider {
    fun now(timeZone: TimeZone?): ZonedDateTime = ZonedDateTime.now((timeZone ?: TimeZone.getDefault()).toZoneId())
}
