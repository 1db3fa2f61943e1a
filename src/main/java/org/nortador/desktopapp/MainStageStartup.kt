/*
 * Switches from the splash to the main window: starts soloApp on the primary stage, adjusts the
 * container stage on macOS, then resolves the foreground-app listener.
 */
package org.nortador.desktopapp

import javafx.stage.Stage
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService
import org.nortador.desktopapp.view.makeAvailableOnAllSpaces
import org.nortador.sharedui.logger
import org.nortador.sharedui.splash.SplashScreen

internal suspend fun OriginApplication.startMainStage(primaryStage: Stage) {
    SplashScreen.hide()
    soloApp.start(primaryStage)
    if (HostOS.hostOs.isMacOS()) {
        try {
            soloApp.containerStage.makeAvailableOnAllSpaces()
        } catch (e: Exception) {
            logger.error(e) { "Failed to set container stage collection behavior" }
        }
    }

    // Reading value triggers the Koin lookup immediately.
    foregroundAppListenerService = ForegroundAppListenerInjector(ForegroundAppListenerService::class).value
}
