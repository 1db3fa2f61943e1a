package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

/**
 * Tells the other instances that this one asks for attention; a notice made while nobody listens is lost.
 */
class RequestAttentionNotificationUseCaseImpl : RequestAttentionNotificationUseCase {
    private val _notifyRequestAttention = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val notifyRequestAttention: Flow<Unit> = _notifyRequestAttention.asSharedFlow()

    override fun invoke() {
        _notifyRequestAttention.tryEmit(Unit)
    }
}
