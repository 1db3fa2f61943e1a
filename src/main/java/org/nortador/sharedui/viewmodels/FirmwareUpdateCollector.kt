/*
 * Reacts to a Boolean flow by offering a firmware update: on true it sends the view model an
 * update-available event carrying two callbacks, and false emissions do nothing.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase

internal class FirmwareUpdateCollector(
    private val viewModel: AvatarViewModelImpl,
    private val scope: CoroutineScope,
    private val firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            with(viewModel) {
                // The first callback starts the update and the second sends ClearToHidden back to
                // the same view model.
                onAvatarEvent(
                    SoloAvatarEvent.RCUFirmwareUpdateAvailable(
                        {
                            // The update runs in a coroutine launched on the given scope, so the
                            // callback returns at once and does not suspend the caller.
                            scope.launch {
                                firmwareUpdatedUseCase.updateFirmware()
                            }
                        },
                        { onAvatarEvent(BaseAvatarEvent.ClearToHidden) }
                    )
                )
            }
        }
    }
}
