/*
 * Relaunches the app on macOS by starting a shell that waits and then opens the app bundle, then
 * exits this process at once.
 */
package org.nortador.desktopapp.service.impl

import java.lang.ProcessBuilder.Redirect
import java.nio.file.Path
import kotlin.system.exitProcess

import org.nortador.desktopapp.config.StageConfig

class MacRestartFunction(config: StageConfig) : BaseRestartFunction(config) {
    override fun execute(): Nothing {
        // The app bundle root, with spaces escaped for the shell
        val dirPath = Path.of(
            appDir.replace(
                "/Contents/Resources",
                ""
            ).replace(" ", "\\ ")
        )
        // For example, appDir "/Applications/My App.app/Contents/Resources" yields
        // "/Applications/My\ App.app".
        logger.debug { "restartPath: $dirPath" }
        logger.debug { "restartDelay: $restartDelay" }
        // The sleep runs inside the shell, so exitProcess below does not wait for it.
        val restartCommand = "sleep $restartDelay; open $dirPath"
        ProcessBuilder("bash", "-c", restartCommand).redirectOutput(Redirect.PIPE).redirectError(Redirect.PIPE).start()
        exitProcess(0)
    }
}
