/*
 * Routes desktop actions through the AWT Desktop API. browse tries AWT browsing first; on Linux it
 * then falls back to xdg-open, if bash finds it, and otherwise throws DesktopWrapperException.
 * setQuitStrategy acts only on macOS.
 */
package org.nortador.desktopapp.view.wrapper.impl

import com.lordcodes.turtle.shellRun
import java.awt.Desktop
import java.awt.desktop.QuitStrategy
import java.net.URI
import mu.KotlinLogging
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

/**
 * The injected hostOS is consulted only for the Linux fallback in browse.
 */
class DesktopWrapperImpl(private val hostOS: OS) : DesktopWrapper {

    companion object {
        const val OPEN_BROWSER_COMMAND_LINUX = "xdg-open"
    }

    private val logger = KotlinLogging.logger { }

    override fun setQuitStrategy() {
        // Does nothing unless on macOS with desktop support.
        if (Desktop.isDesktopSupported() && HostOS.hostOs.isMacOS()) {
            Desktop.getDesktop()?.setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS)
        }
    }

    override fun browse(uri: URI) {
        // The order of the && matters, because getDesktop throws when desktop support is absent.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri)
        } else if (hostOS.isLinux() && isCommandAvailable(OPEN_BROWSER_COMMAND_LINUX)) {
            runCommand(OPEN_BROWSER_COMMAND_LINUX, uri.toString())
        } else {
            throw DesktopWrapperException("It is not possible to launch a browser on this machine")
        }
    }

    /**
     * Any exception from running "command -v" through bash is logged and treated as the command
     * missing, so browse then throws.
     */
    private fun isCommandAvailable(command: String) =
        runCatching { runCommand("bash", "-c", "command -v $command") }
            .onFailure { logger.error("Command $command is not available: ${it.message}", it) }
            .isSuccess

    /**
     * Passes the arguments as a list to shellRun. isCommandAvailable treats any exception thrown
     * here as the command being missing.
     */
    private fun runCommand(command: String, vararg args: String) = shellRun(command, args.toList())
}
