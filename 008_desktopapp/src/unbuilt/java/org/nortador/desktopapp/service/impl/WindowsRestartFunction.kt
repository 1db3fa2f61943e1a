package org.nortador.desktopapp.service.impl

import java.nio.file.Path
import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.utils.cmdPath
import org.nortador.sharedui.utils.win32.Win32Process

/**
 * Windows-specific restart function that starts `updatecheck.exe` from the parent directory of the
 * [appDir] of the application, after waiting [restartDelay] seconds, and then exits the JVM.
 *
 * @param config the stage configuration detailing the [StageConfig.appDir] from which to find
 * updatecheck.exe.
 */
class WindowsRestartFunction(config: StageConfig): BaseRestartFunction(config) {
    override fun execute(): Nothing {
        val restartPath = Path.of(appDir).parent.resolve("updatecheck.exe")
        logger.debug { "restartPath: $restartPath" }
        logger.debug { "restartDelay: $restartDelay" }
        val cmd = cmdPath
        // cmd /c waits restartDelay seconds, then runs the updater. The extra quotes keep a
        // restartPath containing spaces as one command.
        val ss = arrayOf(
            "/c",
            "\"timeout /t $restartDelay /nobreak && \"\"\"$restartPath\"\"\" && timeout /t 1 /nobreak\""
        )
        // Detached, so the updater keeps running after this JVM exits.
        val succeeded = Win32Process.createDetachedProcess(cmd, ss)
        if (!succeeded) {
            throw UnsupportedOperationException("error executing updater")
        }
        Thread.sleep(100L)
        System.exit(0)
        // Satisfies the Nothing return type, since System.exit is declared as returning normally.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}
