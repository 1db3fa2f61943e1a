/*
 * Collects firmware update notices into a FirmwareUpdateCollector built from the view model, this
 * receiver scope and the use case, suspending until that flow ends.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase

internal suspend fun CoroutineScope.collectFirmwareUpdateNotices(
  firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
  viewModel: AvatarViewModelImpl
) {
  firmwareUpdatedUseCase.notifyUserOfUpdate.collect(FirmwareUpdateCollector(viewModel, this, firmwareUpdatedUseCase))
}
