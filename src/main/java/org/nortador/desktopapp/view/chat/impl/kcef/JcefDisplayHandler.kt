/*
 * Sends the browser's JavaScript console output to the application log at a logger level chosen
 * from each CEF severity.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import mu.KotlinLogging
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.handler.CefDisplayHandlerAdapter

class JcefDisplayHandler : CefDisplayHandlerAdapter() {
    private val logger = KotlinLogging.logger {  }
    override fun onConsoleMessage(
        browser: CefBrowser?,
        level: CefSettings.LogSeverity?,
        message: String?,
        source: String?,
        line: Int
    ): Boolean {
        val string = "$message in $source:$line"
        when (level) {
            CefSettings.LogSeverity.LOGSEVERITY_VERBOSE -> logger.debug { string }
            CefSettings.LogSeverity.LOGSEVERITY_INFO -> logger.info { string }
            CefSettings.LogSeverity.LOGSEVERITY_WARNING -> logger.warn { string }
            CefSettings.LogSeverity.LOGSEVERITY_ERROR -> logger.error { string }
            // Fatal has no stronger logger level, so it is logged as error.
            CefSettings.LogSeverity.LOGSEVERITY_FATAL -> logger.error { string }
            else -> logger.debug { "$level: $string" }
        }
        // Returns whatever the adapter returns instead of deciding here whether the message was
        // handled.
        return super.onConsoleMessage(browser, level, message, source, line)
    }
}
