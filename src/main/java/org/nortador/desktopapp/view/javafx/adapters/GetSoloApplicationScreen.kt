/*
 * Picks the JavaFX screen the application window should use and stores which screen index is
 * active. On Windows and macOS with more than one screen, it looks up the saved active index for
 * the current screen layout in the DAO, keyed by each screen's bounds. If none is found, it falls
 * back to the first non-primary screen. Other systems and single-screen setups use the primary
 * screen. The setter saves the index together with the current layout, so later lookups for the
 * same layout return it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import javafx.stage.Screen
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.ScreensConfigurationDao
import org.nortador.desktopapp.storage.database.FindScreenResult
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

class GetSoloApplicationScreen(
    private val os: OS,
    private val screenConfigurationDao: ScreensConfigurationDao,
) : GetApplicationScreen {
    @Deprecated(
        replaceWith = ReplaceWith("CurrentScreenState.currentScreenState.value"),
        level = DeprecationLevel.WARNING,
        message = "Use CurrentScreenState.currentScreenState flow instead",
    )
    override fun invoke(): Screen {
        // On Windows and macOS the application window prefers a non-primary screen when several exist.
        return when (os) {
            OS.Windows -> calculateSecondaryScreen()
            OS.MacOS -> calculateSecondaryScreen()
            else -> Screen.getPrimary()
        }
    }

    override var activeScreenIndex: Int
        get() {
        return if (os == OS.Windows || os == OS.MacOS) {
            val activeScreen = invoke()
            val screens = Screen.getScreens()
            if (screens.size == 1) 0 else screens.indexOf(activeScreen)
        } else {
            0
        }
    }

        set(activeScreen) {
        val screens = Screen.getScreens()

        // The index is not range-checked here; getSelectedScreen discards out-of-range values when
        // it reads them back.
        screenConfigurationDao.upsert(
            screens = screens.toScreenInformation(),
            activeScreen = activeScreen.toLong(),
        )
    }

    private fun calculateSecondaryScreen(): Screen {
        val screens = Screen.getScreens()
        return if (screens.size == 1) {
            Screen.getPrimary()
        } else {
            getSelectedScreen() ?: getDefaultScreen()
        }
    }

    private fun getSelectedScreen(): Screen? {
        val screens = Screen.getScreens()
        val result = screenConfigurationDao.find(screens.toScreenInformation())
        if (result == FindScreenResult.NotFound) {
            return null
        } else {
            val index = result.activeScreen.toInt()

            // A stored index beyond the current screen count, for example 2 with only two screens,
            // is discarded so the default screen is used.
            return if (index in 0..screens.lastIndex) {
                screens[index]
            } else {
                null
            }
        }
    }

    private fun getDefaultScreen(): Screen {
        val screens = Screen.getScreens()
        // Returns the first screen that is not primary.
        return screens.filterNot { it == Screen.getPrimary() }.firstOrNull() ?: Screen.getPrimary()
    }
}
