package org.nortador.desktopapp.service.localization

import java.util.Locale
import org.nortador.sharedui.regionselection.Region

object LocaleFinder {
    /**
     * The locale for a language as spoken in a region; the region gives the country part.
     */
    fun find(language: String, region: Region?): Locale =
        if (region == null) Locale(language) else Locale(language, region.langCountryTag)
}
