/*
 * Passes screen configuration calls straight to the database DAO and returns its results
 * unchanged; cleanup maps to the database purge.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ScreensConfigurationDao
import org.nortador.desktopapp.storage.database.FindScreenResult
import org.nortador.desktopapp.storage.database.ScreenInformation
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao

class ScreensConfigurationDaoImpl(private val screensConfigurationDatabaseDao: ScreensConfigurationDatabaseDao) :
    ScreensConfigurationDao {

    /**
     * The Boolean is whatever the database upsert reports; nothing is checked here.
     */
    override fun upsert(screens: Collection<ScreenInformation>, activeScreen: Long): Boolean = screensConfigurationDatabaseDao.upsert(screens, activeScreen)

    override fun find(screens: Collection<ScreenInformation>): FindScreenResult = screensConfigurationDatabaseDao.find(screens)

    override fun cleanup() {
        screensConfigurationDatabaseDao.purge()
    }
}
