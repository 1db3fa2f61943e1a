package org.nortador.desktopapp.os

/**
 * Runs the block for the host's operating system.
 */
fun <T> executeBasedOnTheOS(windows: () -> T, macOS: () -> T, linux: () -> T): T = when (HostOS.hostOs) {
    OS.Windows -> windows()
    OS.MacOS -> macOS()
    OS.Linux -> linux()
}
