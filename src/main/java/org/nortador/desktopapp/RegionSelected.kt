/*
 * Curried handler: given prefs and config, it returns the callback run when the region dialog
 * reports a selection.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings

internal val onRegionSelected = { prefs: PreferencesFileStorage, appConfig: AppConfig -> { dialog: BaseDialog, selection: Region ->
    prefs.region = selection
    // Runs after the region is saved, so the crash reporter gets the new selection.
    initOrUpdateCrashReporter(appConfig, selection)
    ImageResources.setLocale(selection.toLocale())
    Strings.setLocale(selection.toLocale())
    // Hidden only after both locales are set to the selected region.
    dialog.hideDialog()
}}
