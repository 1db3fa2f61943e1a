package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.service.UpdateService
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase

class ApplicationUpdatedUseCaseImpl(
    private val updateService: UpdateService,
) : ApplicationUpdatedUseCase {
    override val notifyUserOfUpdate: Flow<Boolean>
        get() = updateService.notifyUserOfUpdate

    override suspend fun userNotifiedOfUpdate() {
        updateService.userNotified()
    }
}
