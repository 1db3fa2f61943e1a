package org.nortador.desktopapp.service.browser.impl

/**
 * Reads, from the lines of a connection listing, the pid of the process connected to the app's server.
 */
interface ProcessParser {
    fun process(lines: Array<String>): String?
}
