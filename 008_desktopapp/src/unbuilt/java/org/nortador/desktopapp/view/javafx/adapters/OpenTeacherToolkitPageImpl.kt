/*
 * Opens the teacher toolkit in the desktop browser. invoke returns at once while a coroutine on
 * the Default dispatcher gets a pairing URI from the REST client, built from the configured
 * teacher portal base URL, and passes it to the desktop wrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage

class OpenTeacherToolkitPageImpl(
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
) : OpenTeacherToolkitPage {
    /**
     * Created once and reused for every invoke.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    override fun invoke() {
        scope.launch {
            desktopWrapper.browse(
                URI(nortadorRestServicesClient.getPairingUri(config.environmentConfig.teacherPortalBaseUrl))
            )
        }
    }
}
