/*
 * Formats integers as locale-specific ordinals through ICU's RuleBasedNumberFormat, for example 2
 * becoming "2nd" under "en". initialize must run before replaceLocale or ordinal, because both
 * read the lateinit instance and fail until it is set. ordinal() rebuilds the formatter lazily
 * whenever the flow's locale differs from the one last used. A locale forced by replaceLocale
 * therefore lasts only until it differs from the flow's value.
 */
package org.nortador.timers

import com.ibm.icu.text.RuleBasedNumberFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class OrdinalUtils(val locale: StateFlow<String>) {
    // Initialize the RuleBasedNumberFormat with the current value of the locale flow.
    private val currentRuleBasedFormatLocale = MutableStateFlow(locale.value)
    private val ruleBasedNumberFormat = MutableStateFlow(RuleBasedNumberFormat(Locale.forLanguageTag(locale.value), RuleBasedNumberFormat.ORDINAL))

    private fun replaceOrdinalFormatter(locale: String) {
        currentRuleBasedFormatLocale.update { locale }
        ruleBasedNumberFormat.update { RuleBasedNumberFormat(Locale.forLanguageTag(locale), RuleBasedNumberFormat.ORDINAL) }
    }

    companion object {
        /**
         * Each initialize call replaces this; the extension always formats with the latest one.
         */
        private lateinit var instance: OrdinalUtils
        fun initialize(locale: StateFlow<String>): OrdinalUtils {
            instance = OrdinalUtils(locale)
            return instance
        }

        fun replaceLocale(locale: String) {
            instance.replaceOrdinalFormatter(locale)
        }

        fun Int.ordinal(): String {
            // Comparing the tag strings means that only an actual change of locale pays for
            // building a new formatter.
            if (instance.currentRuleBasedFormatLocale.value != instance.locale.value) {
                // Replace the ordinal formatter if the locale has changed.
                instance.replaceOrdinalFormatter(instance.locale.value)
            }
            return instance.ruleBasedNumberFormat.value.format(this.toLong())
        }
    }
}
