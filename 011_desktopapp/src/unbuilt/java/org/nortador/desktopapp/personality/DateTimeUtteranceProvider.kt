package org.nortador.desktopapp.personality

import java.time.format.DateTimeFormatter
import java.util.TimeZone

/**
 * Provides the date and time of now
 */
class DateTimeUtteranceProvider(
    private val dateTimeProvider: DateTimeProvider = DateTimeProvider(),
) : (TimeZone?) -> String {

    override operator fun invoke(timeZone: TimeZone?): String = getCurrentDateTimeFormatted(timeZone)

    /**
     * Returns the current date and time formatted in utterance format.
     */
    private fun getCurrentDateTimeFormatted(timeZone: TimeZone?): String {
        val dateTimeNow = dateTimeProvider.now(timeZone)

        // Format the time and date
        val formattedTime = dateTimeNow
            .format(DateTimeFormatter.ofPattern(TIME_FORMAT))
            .fixPartOfDayForTTS()

        val ordinalDayOfMonth = ordinal(dateTimeNow.dayOfMonth)

        val formattedDateNow = dateTimeNow
            .format(DateTimeFormatter.ofPattern(DATE_FORMAT))
            .replace(
                /* oldValue = */ "th",
                /* newValue = */ ordinalDayOfMonth
            )

        // Return the formatted string
        return "$formattedTime $ordinalDayOfMonth of $formattedDateNow"
    }

    /**
     * Converts a given [day] of the month into its ordinal representation.
     *
     * @param day The day of the month (e.g., 1, 2, 3, ...).
     * @return A string representing the day in its ordinal form (e.g., "1st", "2nd", "3rd").
     */
    private fun ordinal(day: Int): String {
        // Indexed by the last digit, so 22 gives "nd" and "22nd", and 30 gives "th" and "30th".
        val suffixes = listOf("th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th")
        // The 11 to 13 range comes first because 11, 12 and 13 take "th" even though they end in
        // 1, 2 or 3.
        return when (day) {
            in 11..13 -> "${day}th"
            else -> "$day${suffixes[day % 10]}"
        }
    }

    companion object {
        /**
         * Twelve-hour clock with an AM/PM marker, for example "3:07 PM", before fixPartOfDayForTTS
         * adjusts it.
         */
        const val TIME_FORMAT = "h:mm a"
        const val DATE_FORMAT = "MMMM"
    }
}
