/*
 * Defines the two selectable regions, each pairing a display string with a country code that is
 * matched against locale tags and mapped to a JDK Locale.
 */
package org.nortador.sharedui.regionselection

import java.util.Locale

import org.nortador.sharedui.res.Strings

enum class Region(val displayName: String, val langCountryTag: String) {
    USA(displayName = Strings.USA_REGION_NAME, langCountryTag = "US"),

    UK(displayName = Strings.UK_EU_REGION_NAME, langCountryTag = "GB");

    fun toLocale(): Locale {
        return when (this) {
            USA -> Locale.US
            UK -> Locale.UK
        }
    }

}
