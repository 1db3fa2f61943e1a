package org.nortador.desktopapp.service.localization

import org.nortador.sharedui.regionselection.Region

/**
 * The part of localization that runs at start, before the desktop modules are loaded.
 */
interface LocalizationInitializeService {
    fun getRegion(): Region?
    fun setRegionAndLocale(region: Region)
    fun setLocaleForResources()
}
