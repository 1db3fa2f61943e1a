/*
 * Forwards every collected avatar event unchanged to the avatar view model held by the application
 * given at construction.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

private class AvatarEventForwarder(private val application: SoloDesktopApplicationBase) :
    FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(event: BaseAvatarEvent) {
        application.avatarViewModel.onAvatarEvent(event)
    }
}
