/*
 * Converts each web-server status from the use case into a WebServerStatus and stores it in the
 * shared error state. It then sends an avatar event whose message comes from toUserMessage.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

internal class WebServerStatusCollector(
    private val viewModel: StatusViewModelImpl
) : FlowCollector<ObserveWebServerStartedUseCase.Status> {
    override suspend fun emit(webServerStatus: ObserveWebServerStartedUseCase.Status) {
        val status = webServerStatus.toWebServerStatus()

        viewModel._errorState.update {
            it.copy(webServerStatus = status)
        }
        // As in the other collectors, the state is updated before the event is sent.
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.WebServerStartedHasChanged(
                errorMessage = status.toUserMessage(),
                event = status,
            )
        )
    }
}
