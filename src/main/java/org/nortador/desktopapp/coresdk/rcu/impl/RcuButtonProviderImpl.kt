package org.nortador.desktopapp.coresdk.rcu.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider

/**
 * Joins the HID and keyboard-hook sources: what they dispatch is what the processor collects.
 * Dispatch suspends until every collector has taken the event.
 */
class RcuButtonProviderImpl : RcuButtonProvider, KeyEventDispatcher {
    private val _events = MutableSharedFlow<KeyEvent>()
    override val events: SharedFlow<KeyEvent> = _events.asSharedFlow()

    override suspend fun dispatch(event: KeyEvent) = _events.emit(event)
}
