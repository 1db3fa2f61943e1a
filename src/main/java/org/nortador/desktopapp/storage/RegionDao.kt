package org.nortador.desktopapp.storage

import org.nortador.sharedui.regionselection.Region

/**
 * get returns null until the user has chosen a region.
 */
interface RegionDao {
    fun get(): Region?
    fun update(region: Region)
}
