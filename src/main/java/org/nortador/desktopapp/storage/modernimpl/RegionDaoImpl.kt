package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region

class RegionDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : RegionDao {
    override fun get(): Region? = preferencesFileStorage.region

    override fun update(region: Region) {
        preferencesFileStorage.region = region
    }
}
