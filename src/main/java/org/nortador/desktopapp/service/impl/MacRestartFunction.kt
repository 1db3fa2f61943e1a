/*
 * Restarts the app on macOS by starting a shell that waits, reopens the app bundle, then exiting
 * this process.
 */
package org.nortador.desktopapp.service.impl

import java.nio.file.Path
import kotlin.system.exitProcess

import org.nortador.desktopapp.config.StageConfig

class MacRestartFunction(config: StageConfig) : BaseRestartFunction(config) {

    override fun execute() {
        // Drops "/Contents/Resources" and escapes spaces so bash reads the path as one word, e.g.
        // "/Applications/My App.app/Contents/Resources" becomes "/Applications/My\ App.app".
        val restartPath = Path.of(getAppDir().replace("/Contents/Resources", "").replace(" ", "\\ "))
        logger.debug {"restartPath: $restartPath"}
        logger.debug {"restartDelay: ${restartDelay}"}

        ProcessBuilder(
            "bash", "-c",
            "sleep ${restartDelay}; open $restartPath"
        )
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start()

        // Exits right after starting the shell, so the delay runs while this process shuts down.
        exitProcess(0)
    }
}
