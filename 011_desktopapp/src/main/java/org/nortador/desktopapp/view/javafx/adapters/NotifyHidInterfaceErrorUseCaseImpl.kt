package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.NotifyHidInterfaceErrorUseCase

class NotifyHidInterfaceErrorUseCaseImpl : NotifyHidInterfaceErrorUseCase {
    private val _hidInterfaceError = MutableSharedFlow<Unit>()
    override val hidInterfaceError: SharedFlow<Unit> = _hidInterfaceError.asSharedFlow()

    override suspend fun invoke() {
        _hidInterfaceError.emit(Unit)
    }
}
