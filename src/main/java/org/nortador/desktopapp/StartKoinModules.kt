/*
 * Configures a Koin application by loading the desktop and UI modules, then putting the app data
 * directory in the datadir property for definitions to read.
 */
package org.nortador.desktopapp

import org.koin.core.KoinApplication
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.view.javafx.soloAppUiModule

private object StartKoinModules : (KoinApplication) -> Unit {
    override fun invoke(koin: KoinApplication) {
        koin.modules(desktopAppModule, soloAppUiModule)
        koin.koin.setProperty(
            "datadir",
            AppDataDirectory.appDataDirectory
        )
    }
}
