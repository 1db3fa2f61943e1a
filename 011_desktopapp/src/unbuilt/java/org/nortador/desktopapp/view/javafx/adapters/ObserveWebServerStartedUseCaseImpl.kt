/*
 * Keeps the web server status in a state flow that starts as Started. Status changes reported
 * through onWebServerStatusChanged replace the held value, and webServerStatus gives collectors a
 * read-only view of it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

class ObserveWebServerStartedUseCaseImpl : ObserveWebServerStartedUseCase {

    /**
     * Starts as Started, so collectors see Started before any change is reported.
     */
    private val _webServerStatus: MutableStateFlow<ObserveWebServerStartedUseCase.Status> =
        MutableStateFlow(ObserveWebServerStartedUseCase.Status.Started)


    val webServerStatus: StateFlow<ObserveWebServerStartedUseCase.Status>
        get() = _webServerStatus.asStateFlow()

    override fun onWebServerStatusChanged(status: ObserveWebServerStartedUseCase.Status) {
        // The new status replaces the old one whatever it was; StateFlow skips a value equal to
        // the current one, so reporting the same status twice notifies collectors once.
        _webServerStatus.update { status }
    }

}
