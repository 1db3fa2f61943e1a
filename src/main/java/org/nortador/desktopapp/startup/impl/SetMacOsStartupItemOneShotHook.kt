package org.nortador.desktopapp.startup.impl

import com.lordcodes.turtle.shellRun
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl

/**
 * Once per start on macOS: makes the app bundle (from `app.dir`) a login item unless it is one
 * already, then has the user told.
 */
class SetMacOsStartupItemOneShotHook(
    private val observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCaseImpl,
) : Hook(0, oneShot = true) {
    override suspend fun internalExecute() {
        if (HostOS.hostOs != OS.MacOS) return
        val appDir = System.getProperty("app.dir")?.takeIf { it.isNotBlank() }
            ?: return logger.info { "Not started from an app bundle, no startup item" }
        val bundle = appDir.replace("/Contents/Resources", "")
        if (systemEvents("get the path of every login item").contains(bundle)) return
        systemEvents("make login item at end with properties {path:\"$bundle\", hidden:false}")
        observeMacOsStartupItemNotificationUseCase.show()
    }

    private fun systemEvents(command: String) =
        shellRun("osascript", listOf("-e", "tell application \"System Events\" to $command"))
}
