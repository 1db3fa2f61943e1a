/*
 * Brings one Chromium browser window to the foreground on Windows. The public setForeground checks
 * the host OS, lists all windows and passes them to a private overload that narrows the candidates
 * in three stages: Chromium class name, title substring, then browser type from the current
 * browser configuration. As soon as a stage leaves exactly one window, setForegroundAndRespond
 * focuses it. Otherwise the last stage's list decides between a not-found error and a
 * multiple-match error. Any exception thrown while listing or filtering becomes
 * WINDOW_FOCUS_FAILED.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KLogger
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

  val logger: KLogger = KotlinLogging.logger {}

  companion object {
    const val CHROMIUM_WINDOW_CLASS = "Chrome_WidgetWin_1"
  }

  override fun setForeground(params: SetForegroundParams): SetForegroundResult {
    // A non-Windows host throws IllegalArgumentException here, before runCatching, so the caller
    // gets an exception rather than an error result.
    require(hostOS == OS.Windows) { "Service only available for ${OS.Windows}" }
    return runCatching { setForeground(WindowsWindowManager.getWindows(), params) }
      .getOrElse { SetForegroundResult.Error("WINDOW_FOCUS_FAILED") }
  }

  private fun setForeground(
    windows: Set<WindowHandle>,
    metadata: SetForegroundParams
  ): SetForegroundResult {

    // Start time for the elapsed-ms figure in the success log; the figure is taken just before the
    // focus call, so it covers filtering only.
    val start = System.currentTimeMillis()

    // Filter for Chrome/Edge windows (Chromium-based)
    val chromiumWindows = windows.filter { window -> window.className == CHROMIUM_WINDOW_CLASS }

    // Returns null unless the list holds exactly one window, so the caller falls through to the
    // next, narrower stage.
    fun setForegroundIfSingle(windows: List<WindowHandle>): SetForegroundResult? =
      windows.singleOrNull()?.let { window ->
        logger.info { "Focusing window with title: '${window.name}'..." }
        setForegroundAndRespond(window, start, metadata)
      }

    // Step 1: filter for Chromium windows
    logger.debug { "Filtered windows: " }
    chromiumWindows.forEach {
      logger.debug { "Found window with: $it" }
    }
    logger.debug { "No windows listed" }


    setForegroundIfSingle(chromiumWindows)?.let { return it }

    // Step 2: match specified windowName
    val matchingWindowName = chromiumWindows.filter { window ->
      window.name.contains(metadata.title, ignoreCase = true)
    }

    // Example: three Chromium windows, two of whose titles contain the requested title ignoring
    // case, leave two here and move on to step 3.
    setForegroundIfSingle(matchingWindowName)?.let { return it }

    // Step 3: match process type for browser application configuration
    val matchingBrowserType = matchingWindowName.filter { window ->
      browserApplications.isSupportedCommand(
        browserApplicationService.getBrowserApplicationConfig().browserType,
        window.process.path
      )
    }

    setForegroundIfSingle(matchingBrowserType)?.let { return it }

    // Step 4: fallback
    return when {
      // Empty also covers the earlier stages: no Chromium windows, or no title match, leaves this
      // list empty too.
      matchingBrowserType.isEmpty() -> {
        logger.error {
          """
          Failed to focus window, no Chromium windows matching request {${metadata}}.
          """.trimIndent()
        }
        SetForegroundResult.Error("WINDOW_NOT_FOUND")
      }
      else -> {
        logger.error {
          """
          Failed to focus - multiple matching windows for $metadata:
          ${
            matchingBrowserType.map { "$it (path: ${it.process.path}, title: ${it.name})" }
              .joinToString(separator = "\n")
          }
          """.trimIndent()
        }
        SetForegroundResult.Error("WINDOW_MATCH_MULTIPLE")
      }
    }
  }

  private fun setForegroundAndRespond(
    window: WindowHandle,
    start: Long,
    metadata: SetForegroundParams
  ): SetForegroundResult {
    val millis = System.currentTimeMillis() - start
    // A failing setForeground call is caught here, its message logged, and reported as
    // WINDOW_FOCUS_FAILED.
    return runCatching {
      window.setForeground()
      logger.info { "Succeeded in focusing window $window, request: $metadata, in $millis ms" }
      SetForegroundResult.Success
    }.getOrElse {
      logger.error { "Failed to focus window $window, request: $metadata, error: ${it.message}" }
      SetForegroundResult.Error("WINDOW_FOCUS_FAILED")
    }
  }
}
