/*
 * Picks the region whose country code ends the locale's language tag, falling back to USA.
 */
@file:JvmName("RegionSelectionDialogKt")

package org.nortador.sharedui.regionselection

import java.util.Locale

fun getSuitableRegionForCurrentLocale(locale: Locale): Region {
    val currentLanguageTag = locale.toLanguageTag()
    Region.entries.forEach { region ->
        val regexTag = Regex(".*[-_]${region.langCountryTag}$")
        if (regexTag.matches(currentLanguageTag)) {
            return region
        }
    }

    return Region.USA
}
