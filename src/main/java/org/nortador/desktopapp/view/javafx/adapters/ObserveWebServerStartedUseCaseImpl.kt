/*
 * Holds the latest web server status in a state flow that starts as NotStarted; callers push
 * changes through onWebServerStatusChanged and observers read them through a read-only view.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

class ObserveWebServerStartedUseCaseImpl: ObserveWebServerStartedUseCase {
    private val _webServerStatus: MutableStateFlow<ObserveWebServerStartedUseCase.Status> =
        MutableStateFlow(ObserveWebServerStartedUseCase.Status.NotStarted)

    override val webServerStatus: StateFlow<ObserveWebServerStartedUseCase.Status>
        get() = _webServerStatus.asStateFlow()

    override fun onWebServerStatusChanged(status: ObserveWebServerStartedUseCase.Status) {
        // The update lambda ignores the old value, so this simply replaces it; StateFlow emits
        // nothing when the new status equals the current one.
        _webServerStatus.update { status }
    }
}
