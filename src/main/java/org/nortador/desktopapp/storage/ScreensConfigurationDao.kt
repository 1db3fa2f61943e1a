package org.nortador.desktopapp.storage

import org.nortador.desktopapp.storage.database.FindScreenResult
import org.nortador.desktopapp.storage.database.ScreenInformation

interface ScreensConfigurationDao {
    fun upsert(screens: Collection<ScreenInformation>, activeScreen: Long): Boolean
    fun find(screens: Collection<ScreenInformation>): FindScreenResult
    fun cleanup()
}
