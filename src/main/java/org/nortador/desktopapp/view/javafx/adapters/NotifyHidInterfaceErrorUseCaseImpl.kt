package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.NotifyHidInterfaceErrorUseCase

/**
 * Passes HID interface errors to the UI; one error waits in the buffer while nobody collects.
 */
class NotifyHidInterfaceErrorUseCaseImpl : NotifyHidInterfaceErrorUseCase {
    private val _hidInterfaceError = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val hidInterfaceError: SharedFlow<Unit> = _hidInterfaceError.asSharedFlow()

    override suspend fun invoke() = _hidInterfaceError.emit(Unit)
}
