/*
 * Runs a diagnostic check of whether the browser extension is connected, using the current value
 * of the connection-state use case. check returns a single yes/no line with the matching pass or
 * fail result. configuration supplies the texts shown while checking, on success and on failure,
 * plus one link helper that points to the extension's store page.
 */
package org.nortador.desktopapp.checker

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.diagnostics.yesOrNo
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase

class ChromeExtensionChecker(private val beUseCase: ObserveBrowserExtensionConnectionStateUseCase) : Checker {
    override suspend fun check(): CheckResult {
        // Reads a snapshot at call time without waiting, so a browser that has not connected yet
        // counts as a failure.
        val isConnected = beUseCase.isBrowserExtensionConnected.value

        return CheckResult(
            isOk = isConnected,
            message = listOf("Chrome extension is installed: ${isConnected.yesOrNo()}")
        )
    }

    override fun configuration(): CheckerConfig = CheckerConfig(
        messages = CheckerMessages(
            success = "You have the Chrome Extension installed",
            failure = "You do not have the Chrome Extension installed, or your browser is not running",
            processing = "Checking whether you have the Chrome Extension installed"
        ),
        helpers = listOf(
            Help(
                type = "link",
                content = buildJsonObject {
                    // The link helper's content holds only a url and a title key.
                    put("url", "https://chromewebstore.google.com/detail/example-extension/EXTENSION_ID_PLACEHOLDER")
                    put("title", "Install the Google Chrome Extension")
                }
            )
        )
    )
}
