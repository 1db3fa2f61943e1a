package org.nortador.desktopapp.service.localization.impl

import java.util.Locale
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings

internal open class LocalizationInitializeServiceImpl(
    protected val localeDao: LocaleDao,
    protected val regionDao: RegionDao,
) : LocalizationInitializeService {

    override fun getRegion(): Region? = regionDao.get()

    // Choosing a region also picks its locale, which the UI texts are then read in.
    override fun setRegionAndLocale(region: Region) {
        regionDao.update(region)
        localeDao.update(region.toLocale())
        setLocaleForResources()
    }

    override fun setLocaleForResources() {
        setLocaleForResources(localeDao.get())
    }

    protected fun setLocaleForResources(locale: Locale) {
        Strings.setLocale(locale)
    }
}
