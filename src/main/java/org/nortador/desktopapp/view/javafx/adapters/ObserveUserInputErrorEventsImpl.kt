package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

class ObserveUserInputErrorEventsImpl : ObserveUserInputErrorEvents {
    private val _events = MutableSharedFlow<Pair<String, ErrorNotificationOption?>>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: Flow<Pair<String, ErrorNotificationOption?>> = _events.asSharedFlow()

    override fun render(title: String, errorNotificationOption: ErrorNotificationOption?) {
        _events.tryEmit(title to errorNotificationOption)
    }
}
