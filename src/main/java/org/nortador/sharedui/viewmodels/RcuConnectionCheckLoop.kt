/*
 * Suspends while it collects the driver-required status and sends a prebuilt failure event on each
 * true value. The event's action launches a coroutine that dismisses the failure and then opens
 * the driver installer.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase

/**
 * Emits [SoloAvatarEvent.RCUConnectionFailure] when the Find My Remote driver is required.
 * The event's action dismisses the failure and opens the driver installer.
 */
internal suspend fun AvatarViewModelImpl.observeRcuConnectionCheck(
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    viewModelScope: CoroutineScope
) {
    // Both events are built once before collection starts, so every true value reuses the same
    // instances.
    val rcuConnectionFailureDismiss = SoloAvatarEvent.RCUConnectionFailure(false)
    val rcuConnectionFailureShow = SoloAvatarEvent.RCUConnectionFailure(
        true,
        {
            viewModelScope.launch {
                // Dismiss is sent before openInstallDriver, so the failure is cleared before the
                // installer opens.
                onAvatarEvent(rcuConnectionFailureDismiss)
                openInstallDriver()
            }
        }
    )
    // This call suspends until the flow completes or the caller is cancelled.
    observeRCUConnectionCheckUseCase.findMyRemoteDriverRequiredStatus.collect { findMyRemoteDriverRequired ->
        if (findMyRemoteDriverRequired) {
            onAvatarEvent(rcuConnectionFailureShow)
        }
    }
}
