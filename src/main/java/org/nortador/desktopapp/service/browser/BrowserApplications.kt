package org.nortador.desktopapp.service.browser

import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.storage.BrowserType

/**
 * The browsers the extension runs in.
 */
class BrowserApplications(private val configuredApplications: List<BaseBrowserApplication>) {
    /**
     * Throws NoSuchElementException for a type no browser has (UNDEFINED).
     */
    fun getBrowserFromType(type: BrowserType): BaseBrowserApplication = configuredApplications.first { it.type == type }

    /**
     * The browser that a process runs, from the process's command (its executable path), or null.
     */
    fun getBrowserFromCmd(cmd: String): BaseBrowserApplication? = configuredApplications.firstOrNull { it.isSupportedCommand(cmd) }

    fun isSupportedCommand(type: BrowserType, cmd: String): Boolean = getBrowserFromCmd(cmd)?.type == type
}
