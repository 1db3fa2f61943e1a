/*
 * Lets the user pick a region: hides the splash, shows a region dialog, and optionally brings the
 * splash back afterward.
 */
package org.nortador.desktopapp

import kotlin.system.exitProcess
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.splash.SplashScreen

internal fun showRegionSelection(
    showSplash: Boolean,
    localizationInitializeService: LocalizationInitializeService,
    appConfig: AppConfig
) {
    SplashScreen.hide()
    // The first callback exits the process with status 0, so closing without choosing ends the
    // app.
    val selectionDialog = RegionSelectionDialog(
        null,
        { _: BaseDialog -> exitProcess(0) },
        { dialog: BaseDialog, region: Region ->
            localizationInitializeService.setRegionAndLocale(region)
            // Crash reporting is set up only once a region is chosen, after the locale.
            initOrUpdateCrashReporter(appConfig, region)
            dialog.hideDialog()
        })
    selectionDialog.showDialog()
    if (showSplash) SplashScreen.show()
}
