/*
 * Brings one Chromium-class window to the foreground for a request, and only on Windows. The
 * public setForeground gets the window set from WindowsWindowManager and narrows it in three
 * stages: by window class, then by a case-insensitive title match, then by whether the owning
 * process path suits the configured browser type. The first stage that leaves exactly one window
 * decides the outcome, and setForegroundIfSingle and setForegroundAndRespond then focus that
 * window. If no stage leaves exactly one, the result is an error code that says whether no
 * candidates or several candidates remained.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.SetForegroundParams
import org.nortador.desktopapp.service.browser.SetForegroundResult
import org.nortador.sharedui.utils.win32.WindowHandle
import org.nortador.sharedui.utils.win32.WindowsWindowManager

class BrowserSetForegroundServiceImpl(
    private val hostOS: OS,
    private val browserApplications: BrowserApplications,
    private val browserApplicationService: BrowserApplicationService
) : BrowserSetForegroundService {

    val logger = KotlinLogging.logger {  }

    /**
     * Any exception while listing or matching windows becomes WINDOW_FOCUS_FAILED, but any other
     * host system gets an IllegalArgumentException rather than an error result.
     */
    override fun setForeground(params: SetForegroundParams): SetForegroundResult = when (hostOS) {
        OS.Windows ->
            runCatching { setForeground(WindowsWindowManager.getWindows(), params) }
                .getOrElse { SetForegroundResult.Error(code = "WINDOW_FOCUS_FAILED") }
        else -> throw IllegalArgumentException("Service only available for ${OS.Windows}")
    }

    companion object {
        const val CHROMIUM_WINDOW_CLASS = "Chrome_WidgetWin_1"
    }

    private fun setForeground(windowSet: Set<WindowHandle>, metadata: SetForegroundParams):
            SetForegroundResult {
        val start = System.currentTimeMillis()
        val chromiumWindows = windowSet.filter { it.className == CHROMIUM_WINDOW_CLASS }
        logger.debug { "Enumerating chrome windows:" }
        chromiumWindows.forEach { logger.debug { "Found chrome window: $it ..." } };
        logger.debug { "Done enumerating chrome windows" }

        // A lone Chromium window is focused at once, even when its title does not contain the
        // requested title.
        setForegroundIfSingle(chromiumWindows, start, metadata)?.let { return it }
        // Narrow down to windows whose title contains the requested title
        val titleMatches =
            chromiumWindows.filter { it.name.contains(metadata.title, ignoreCase = true) }
        setForegroundIfSingle(titleMatches, start, metadata)?.let { return it }
        // Several windows may still match the title; keep only those of the configured browser
        val compatibleWindows = titleMatches.filter {
            // Drops title matches whose process path is not supported for the configured browser
            // type, so three title matches with one from that browser leave one window to focus.
            browserApplications.isSupportedCommand(
                browserApplicationService.browserApplicationConfig.browserType,
                it.process.path
            )
        }
        setForegroundIfSingle(compatibleWindows, start, metadata)?.let { return it }

        // Reached with zero or at least two candidates, and zero also covers the case where no
        // Chromium window existed at all.
        return if (compatibleWindows.isEmpty()) {
            logger.error { "Did not find a suitable candidate window for request: $metadata" }
            SetForegroundResult.Error(code = "WINDOW_NOT_FOUND")
        } else {
            logger.error {
                "Found multiple candidate windows: ${
                    compatibleWindows.toTypedArray().contentToString()
                } for request: $metadata"
            }
            SetForegroundResult.Error(code = "WINDOW_MATCH_MULTIPLE")
        }
    }

    private fun setForegroundAndRespond(
        handle: WindowHandle,
        start: Long,
        metadata: SetForegroundParams
    ): SetForegroundResult {
        // Elapsed time is measured before the focus call, so the logged duration covers
        // enumeration and matching only.
        val time = System.currentTimeMillis() - start
        return runCatching {
            handle.setForeground()
            logger.info { "Succeeded in focusing window $handle, request: $metadata, in $time ms" }
            SetForegroundResult.Success
        }.getOrElse {
            logger.error { "Failed to focus window $handle, request: $metadata, error: ${it.message}" }
            SetForegroundResult.Error(code = "WINDOW_FOCUS_FAILED")
        }
    }

    /**
     * Returns null unless the list holds exactly one window, so an empty list and a list of two
     * both let the caller go on to the next narrowing stage.
     */
    private fun setForegroundIfSingle(
        windows: List<WindowHandle>,
        start: Long,
        metadata: SetForegroundParams
    ): SetForegroundResult? =
        windows.singleOrNull()?.let { handle ->
            logger.info { "Focusing window with title: '${handle.name}'..." }
            setForegroundAndRespond(handle, start, metadata)
        }
}
