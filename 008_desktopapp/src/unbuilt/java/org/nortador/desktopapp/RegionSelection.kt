/*
 * Swaps the splash screen for the region selection dialog, wiring dismissal to exit and selection
 * to onRegionSelected.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.splash.SplashScreen

internal val regionSelection = { prefs: PreferencesFileStorage, appConfig: AppConfig ->
    SplashScreen.hide()
    RegionSelectionDialog(
        null,
        onDismiss = exitOnDismiss,
        onRegionSelected = onRegionSelected(prefs, appConfig)
    ).showDialog()
    SplashScreen.show()
}
