package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.service.UpdateService
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase

class ApplicationUpdateAvaliableUseCaseImpl(
    private val updateService: UpdateService,
) : ApplicationUpdateAvailableUseCase {
    override val notifyUserOfUpdateAvailable: Flow<Int>
        get() = updateService.notifyUserOfUpdateAvailable
}
