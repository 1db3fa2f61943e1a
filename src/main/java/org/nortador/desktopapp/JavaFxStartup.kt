/*
 * Builds a deferred JavaFX startup step, returning a function that does nothing until it is
 * invoked.
 */
package org.nortador.desktopapp

import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.view.makeAvailableOnAllSpaces
import org.nortador.sharedui.logger
import org.nortador.sharedui.splash.SplashScreen

internal val javaFxStartup = { app: OriginApplication, startupScope: CoroutineScope, primaryStage: Stage -> {
    // On the JavaFX thread, it hides the splash and starts soloApp on the stage, adding the
    // macOS-only stage setting.
    startupScope.launch(Dispatchers.JavaFx) {
        SplashScreen.hide()
        app.soloApp.start(primaryStage)
        if (HostOS.getHostOs().isMacOS()) {
            try {
                primaryStage.makeAvailableOnAllSpaces()
            } catch (ex: Exception) {
                // A failure here is logged and not rethrown, so startup still finishes.
                logger.error(ex) { "Failed to set primary stage collection behavior" }
            }
        }
    }
    // Makes the inner function return Unit, not the launched Job.
    Unit
}}
