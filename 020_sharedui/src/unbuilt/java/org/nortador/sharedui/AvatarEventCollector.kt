/*
 * Relays every avatar event collected from a flow straight to the application's avatar view model.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

private data class AvatarEventCollector(private val app: SoloDesktopApplicationBase) : FlowCollector<BaseAvatarEvent> {
    /**
     * The next value is not handled until onAvatarEvent returns.
     */
    override suspend fun emit(value: BaseAvatarEvent) = app.avatarViewModel.onAvatarEvent(value)
}
