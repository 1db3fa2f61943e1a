/*
 * Watches whether a remote driver is required and, when it is, shows a connection-failure event
 * that offers a driver install. The function suspends for as long as the flow keeps emitting.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase

private suspend fun observeRcuConnectionCheck(
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    viewModelScope: CoroutineScope,
    viewModel: AvatarViewModelImpl,
) {
    // The dismiss event is created first so the show event's callback can capture it; both are
    // built once, so each true emission reuses the same show event.
    val rcuConnectionFailureDismiss = SoloAvatarEvent.RCUConnectionFailure(false)
    val rcuConnectionFailureShow = SoloAvatarEvent.RCUConnectionFailure(
        true,
        {
            // Launching keeps the callback non-blocking, while dismissal and openInstallDriver
            // still run in sequence inside that one coroutine.
            viewModelScope.launch {
                // Close the RCUConnectionFailure page before opening the driver install
                viewModel.onAvatarEvent(rcuConnectionFailureDismiss)
                viewModel.openInstallDriver()
            }
        }
    )

    with(observeRCUConnectionCheckUseCase) {
        // False emissions send nothing, so this collector never hides the page itself; only the
        // show event's callback dismisses it.
        findMyRemoteDriverRequiredStatus.collect { isFindMyDriverRequired ->
            if (isFindMyDriverRequired) {
                viewModel.onAvatarEvent(rcuConnectionFailureShow)
            }
        }
    }
}
