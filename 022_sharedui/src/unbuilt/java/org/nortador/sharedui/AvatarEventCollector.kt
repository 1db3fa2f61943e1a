/*
 * Passes each avatar event collected from a flow straight to the avatar view model of the
 * application it was built with.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

private class AvatarEventCollector(private val application: SoloDesktopApplicationBase) :
    FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(event: BaseAvatarEvent) {
        application.avatarViewModel.onAvatarEvent(event)
    }
}
