/*
 * Relays every event from the firmware use case's events flow to the view model, suspending until
 * that flow completes.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase

internal suspend fun collectSoloAvatarEvents(
  firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
  viewModel: AvatarViewModelImpl
) {
  firmwareUpdatedUseCase.events.collect(SoloAvatarEventCollector(viewModel))
}
