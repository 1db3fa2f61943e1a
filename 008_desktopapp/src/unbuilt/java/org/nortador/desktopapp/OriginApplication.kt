/*
 * Defines the JavaFX entry class, which starts the startup sequence on an IO coroutine and stops
 * the shared SoloApp when JavaFX shuts down.
 */
package org.nortador.desktopapp

import javafx.application.Application
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.nortador.desktopapp.view.javafx.SoloApp

class OriginApplication : Application() {

    val soloApp: SoloApp by lazy { SoloApp() }

    override fun start(primaryStage: Stage) {
        // The same scope is handed to startupSequence so later steps can launch more work in it.
        val startupScope = CoroutineScope(Dispatchers.IO)

        startupScope.launch {
            startupSequence(startupScope, this@OriginApplication, primaryStage)
        }
    }

    override fun stop() {
        super.stop()
        // soloApp is lazy, so if nothing touched it before shutdown, this call creates it first.
        soloApp.stop()
    }
}
