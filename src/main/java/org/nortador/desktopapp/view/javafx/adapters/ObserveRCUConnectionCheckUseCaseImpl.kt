package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase

/**
 * The remote's driver is required from the first time the remote is found not working.
 */
class ObserveRCUConnectionCheckUseCaseImpl(
    rcuConnectionCheckService: RCUConnectionCheckService,
) : ObserveRCUConnectionCheckUseCase {
    var errorSeen = false

    override val findMyRemoteDriverRequiredStatus: Flow<Boolean> =
        RcuConnectionStatusFlow(rcuConnectionCheckService.findMyRemoteAvailableStatus.filterNotNull(), this)
}
