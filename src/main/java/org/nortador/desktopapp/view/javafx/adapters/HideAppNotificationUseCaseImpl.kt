package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase

/**
 * Tells the other instances that this one hides; a notice made while nobody listens is lost.
 */
class HideAppNotificationUseCaseImpl : HideAppNotificationUseCase {
    private val _notifyHideApp = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val notifyHideApp: Flow<Unit> = _notifyHideApp.asSharedFlow()

    override fun invoke() {
        _notifyHideApp.tryEmit(Unit)
    }
}
