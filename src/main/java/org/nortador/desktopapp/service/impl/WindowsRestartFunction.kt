package org.nortador.desktopapp.service.impl

import java.nio.file.Path
import kotlin.system.exitProcess
import org.nortador.desktopapp.config.StageConfig

class WindowsRestartFunction(
    config: StageConfig,
) : BaseRestartFunction(config){

    override fun execute() {
        // updatecheck.exe is expected in the parent of appDir; the path is not normalised, so the
        // logged value keeps the ".." segment.
        val restartPath = Path.of(getAppDir()).resolve("..\\updatecheck.exe")
        logger.debug {  "restartPath: $restartPath" }
        logger.debug {  "restartDelay: $restartDelay" }

        // Started without waiting for it, so this process has ended before the updater runs.
        ProcessBuilder("powershell", "-NoProfile", "-Command", "Start-Sleep -Seconds $restartDelay; & '$restartPath'")
            .start()

        exitProcess(0)
    }
}
