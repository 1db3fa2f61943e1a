package org.nortador.desktopapp.personality

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext

/**
 * Provides current date/time Utterances.
 */
class DateTimeUtteranceProvider(
    private val localizationContext: StateFlow<LocalizationContext>,
    private val dateTimeProvider: DateTimeProvider = DateTimeProvider()
) : (TimeZone?) -> String {
    companion object {
        const val TIME_FORMAT = "h:mm a"
        const val TIME_FORMAT_24H = "H:mm"
        const val DATE_FORMAT = "MMMM"
    }
    override fun invoke(timeZone: TimeZone?): String = getCurrentDateTimeFormatted(timeZone)

    /**
     * The app's current locale, read on each call.
     */
    private val locale: Locale get() = Locale.forLanguageTag(localizationContext.value.locale.replace('_', '-'))

    /**
     * Return a string that represents the current date and time in a format suited to text-to-speech
     */
    private fun getCurrentDateTimeFormatted(timeZone: TimeZone?): String {
        val dateNow = dateTimeProvider.now(timeZone)

        val formattedTime = dateNow.format(DateTimeFormatter.ofPattern(
                if (is24HourClock()) TIME_FORMAT_24H else TIME_FORMAT
            )
        ).let { fixPartOfDayForTTS(it) }

        val formattedDay = ordinal(dateNow.dayOfMonth)
        val formattedDate = dateNow.format(DateTimeFormatter.ofPattern(DATE_FORMAT))
            .replace("th", formattedDay)

        return "$formattedTime $formattedDay of $formattedDate"
    }

    /**
     * True when the locale's short time pattern contains "H" (hour 0-23). A pattern like "h:mm a"
     * gives false.
     */
    private fun is24HourClock(): Boolean {
        val format = DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale)
        val sdf: SimpleDateFormat = format as SimpleDateFormat
        val patternTemp = sdf.toPattern()
        return patternTemp.contains("H")
    }

    /**
     * Days 11-13 always take "th". Other days use their last digit, e.g. 1 → "1st", 22 → "22nd",
     * 30 → "30th".
     */
    private fun ordinal(dayOfMonth: Int): String = listOf("th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th").let { ordinals ->
        when (dayOfMonth) {
            in (11..13) -> "${dayOfMonth}th"
            else -> "$dayOfMonth${ordinals[dayOfMonth % 10]}"
        }
    }
}

/**
 * "AM"/"PM" as "a.m."/"p.m.", which speech engines read out as the part of day rather than as a word.
 */
private fun fixPartOfDayForTTS(time: String): String = time.replace("AM", "a.m.").replace("PM", "p.m.")
