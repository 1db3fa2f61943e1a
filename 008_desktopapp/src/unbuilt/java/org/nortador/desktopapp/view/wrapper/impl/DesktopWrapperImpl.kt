/*
 * Opens URIs in a browser and sets the macOS quit behaviour through java.awt.Desktop. browse tries
 * the Desktop BROWSE action first. On Linux it then checks through bash that xdg-open exists and
 * runs it through shellRun. Otherwise it throws DesktopWrapperException.
 */
package org.nortador.desktopapp.view.wrapper.impl

import com.lordcodes.turtle.shellRun
import java.awt.Desktop
import java.awt.desktop.QuitStrategy
import java.net.URI
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class DesktopWrapperImpl(
    private val hostOS: OS
) : DesktopWrapper {

    companion object {
        const val OPEN_BROWSER_COMMAND_LINUX = "xdg-open"
    }

    private val logger: KLogger = KotlinLogging.logger { }

    override fun setQuitStrategy() {
        // This applies only on macOS with AWT Desktop support; elsewhere the quit strategy stays
        // unchanged.
        if (Desktop.isDesktopSupported() && HostOS.hostOs.isMacOS) {
            Desktop.getDesktop()?.quitStrategy = QuitStrategy.CLOSE_ALL_WINDOWS
        }
    }

    override fun browse(uri: URI) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // Most of the systems calling directly Java API
            Desktop.getDesktop().browse(uri)
        } else if (hostOS.isLinux && isCommandAvailable(OPEN_BROWSER_COMMAND_LINUX)) {
            // On Linux, xdg-open is used as a fallback
            runCommand(OPEN_BROWSER_COMMAND_LINUX, uri.toString())
        } else {
            throw DesktopWrapperException("It is not possible to launch a browser on this machine")
        }
    }

    /**
     * Availability depends on whether the bash call completes without throwing; any failure is
     * logged and turned into false.
     */
    private fun isCommandAvailable(command: String): Boolean = runCatching {
        runCommand(command = "bash", args = arrayOf("-c", "command -v $command"))
    }.onFailure {
        logger.error("Command $command is not available: ${it.message}", it)
    }.isSuccess

    /**
     * Returns the command's output from shellRun, which browse ignores.
     */
    private fun runCommand(command: String, vararg args: String): String =
        shellRun(
            command = command,
            arguments = args.toList()
        )
}
