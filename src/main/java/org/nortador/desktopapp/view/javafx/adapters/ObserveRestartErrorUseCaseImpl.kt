package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase

class ObserveRestartErrorUseCaseImpl : ObserveRestartErrorUseCase {
    private val _notifyRestartError = MutableSharedFlow<Unit>()
    override val notifyRestartError: Flow<Unit> = _notifyRestartError.asSharedFlow()

    override suspend fun triggerNotifyRestartError() {
        _notifyRestartError.emit(Unit)
    }
}
