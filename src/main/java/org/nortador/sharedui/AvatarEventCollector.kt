/*
 * Forwards every collected avatar event, one at a time and with no filtering, to the avatar view
 * model's onAvatarEvent.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class AvatarEventCollector(private val app: SoloDesktopApplicationBase) :
    FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(value: BaseAvatarEvent) {
        app.avatarViewModel.onAvatarEvent(value)
    }
}
