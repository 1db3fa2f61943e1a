/*
 * Opens the teacher portal pairing page in the system browser. Each call starts a background
 * coroutine that asks the REST client for a pairing URI built from the configured teacher portal
 * base URL, then passes it to the desktop wrapper to browse; any failure is only logged.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage

class OpenTeacherToolkitPageImpl(
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : OpenTeacherToolkitPage {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val logger: KLogger = KotlinLogging.logger { }

    /**
     * Returns at once, so the caller gets no result or error.
     */
    override fun invoke() {
        scope.launch {
            runCatching {
                val url = nortadorRestServicesClient.getPairingUri(config.environmentConfig.teacherPortalBaseUrl)
                // A malformed URL string makes URI throw here; runCatching catches this with the
                // fetch errors.
                desktopWrapper.browse(URI(url))
            }.onFailure { logger.error(it) { "Error accessing Teacher Toolkit" } }
        }
    }
}
