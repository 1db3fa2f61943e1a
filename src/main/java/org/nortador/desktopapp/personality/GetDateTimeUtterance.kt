package org.nortador.desktopapp.personality

import java.util.TimeZone

/**
 * Returns an utterance of a sentence that contains the date and time information
 */
@JvmInline
value class GetDateTimeUtterance(
    private val function: (TimeZone?) -> String
) : (TimeZone?) -> String by function
